/*
 * Disables location providers through root when GPS or network location is enabled, using
 * per-provider removals on Marshmallow and later and an empty allowed list on older releases.
 */
package exa.pro.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import eu.chainfire.libsuperuser.Shell;

public class TurnOffGPS extends IntentService {
    public boolean running = false;
    LocationManager locationManager;
    Context context;

    public TurnOffGPS() {
        super("TurnOffGPS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // locationManager comes from onCreate; if neither provider is enabled, nothing is written.
        if (Shell.SU.available() && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Marshmallow and later, each plus or minus entry toggles one provider; this
                // removes wifi, network and gps.
                Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed -gps"});
            } else {
                // Older releases take the whole list at once, so an empty string clears every
                // provider.
                Shell.SU.run("settings put secure location_providers_allowed ''");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        context = getApplicationContext();
        // Fetched once per service instance and reused for each intent.
        locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }
}
