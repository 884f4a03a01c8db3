/*
 * Turns mobile data off with the svc command as root when the mobile_data setting says it is on,
 * reading that setting from the global table on API 17 and later and from the secure table before
 * that.
 */
package exa.pro.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import eu.chainfire.libsuperuser.Shell;

public class TurnOffMobileData extends IntentService {
    public boolean running = false;
    Context context;

    public TurnOffMobileData() {
        super("TurnOffMobileData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Shell.SU.available()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // A missing setting defaults to 1, so an absent value is treated as on and still
                // triggers the disable.
                if (Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1) {
                    Shell.SU.run("svc data disable");
                }
            } else {
                if (Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1) {
                    Shell.SU.run("svc data disable");
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }
}
