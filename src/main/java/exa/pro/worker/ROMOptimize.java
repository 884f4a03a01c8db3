/*
 * When the ROMOptimize preference is on and root is available, each handled intent runs
 * optimize.sh from the app's files directory, then the fstrim binary stored there on /system,
 * /cache and /data, in that order, in one root shell call. The preference is read once in
 * onCreate, so a change takes effect only on a new instance.
 */
package exa.pro.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import eu.chainfire.libsuperuser.Shell;

public class ROMOptimize extends IntentService {
    public boolean running = false;
    SharedPreferences prefs;
    Context context;
    boolean romOptimizeEnabled;

    public ROMOptimize() {
        super("ROMOptimize");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (romOptimizeEnabled && Shell.SU.available()) {
            Shell.SU.run(new String[]{context.getFilesDir() + "/optimize.sh", context.getFilesDir() + "/fstrim -v /system",
                    context.getFilesDir() + "/fstrim -v /cache", context.getFilesDir() + "/fstrim -v /data"});
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        context = getApplicationContext();
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        romOptimizeEnabled = prefs.getBoolean("ROMOptimize", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }
}
