/*
 * Turns airplane mode off through root when the setting reports it on, then broadcasts the
 * airplane mode action so the system reacts to the change.
 */
package exa.pro.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import eu.chainfire.libsuperuser.Shell;

public class TurnOffAirplaneMode extends IntentService {
    public boolean running = false;
    Context context;

    public TurnOffAirplaneMode() {
        super("TurnOffAirplaneMode");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Shell.SU.available()) {
            // On API 17 and later airplane_mode_on lives in Settings.Global; the older branch
            // reads and writes the system table, through the API, since those releases have no
            // settings command.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Any nonzero value means on; a missing setting defaults to 0 and leaves things as
                // they are.
                if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                    // The settings command writes the value first, then the broadcast sent from
                    // the root shell tells listeners the mode changed; both run in one shell in
                    // this order.
                    Shell.SU.run(new String[]{"settings put global airplane_mode_on 0", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                }
            } else {
                if (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
                    Shell.SU.run(new String[]{"am broadcast -a android.intent.action.AIRPLANE_MODE"});
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        // The application context is kept for the content resolver used in onHandleIntent.
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }
}
