package exa.pro.worker;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

/**
 * Force-stops chosen apps with running services while the device is idle, using root commands;
 * each intent is handled once on the IntentService worker thread.
 */
public class ApplicationHibernatorIntentService extends IntentService {
    /**
     * Instance field, so it only reflects this instance's onCreate/onDestroy state.
     */
    public boolean running = false;

    Context appContext;
    PowerManager powerManager;
    AudioManager audioManager;
    SharedPreferences chosenAppsPrefs, chooserPrefs;
    /**
     * Read in onCreate, and again before each package while onHandleIntent loops.
     */
    boolean screenOn;

    public ApplicationHibernatorIntentService() {
        super("ApplicationHibernatorIntentService");
    }

    /**
     * Check whether any running service belongs to the given package
     * @param context {@code Context}
     * @param serviceName {@code String} package name to look for
     * @return running true, else false
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no match is missed through a short
        // list.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null || runningServices.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            // Matches by package, so any running service of that package counts.
            if (service.service.getPackageName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if packageName is set to true in chosenAppsPrefs
     * @param packageName {@code String}
     * @return if set return true, else return false
     */
    public boolean isAppChosen(String packageName) {
        // contains() guards against absent keys; an absent key or a false value both mean not
        // chosen.
        return chosenAppsPrefs.contains(packageName) && chosenAppsPrefs.getBoolean(packageName, false);
    }

    /**
     * Check is the package a Device Administrator or not
     * @param context {@code Context}
     * @param packageName {@code String}
     * @return if the package is a Device Administrator returns true, else return false
     */
    public boolean isDeviceAdmin(Context context, String packageName) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // getActiveAdmins() can return null when there are no admins, hence the null check below.
        List<ComponentName> deviceAdmins = devicePolicyManager.getActiveAdmins();
        if (deviceAdmins == null || deviceAdmins.isEmpty()) {
            return false;
        }
        for (ComponentName deviceAdmin : deviceAdmins) {
            if (deviceAdmin.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if packageName is set to true in chooserPrefs
     * @param packageName {@code String}
     * @return if set return true, else return false
     */
    public boolean isAppSelectedInChooser(String packageName) {
        return chooserPrefs.contains(packageName) && chooserPrefs.getBoolean(packageName, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        appContext = getApplicationContext();
        powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        chosenAppsPrefs = appContext.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
        chooserPrefs = appContext.getSharedPreferences("ApplicationHibernatorChooser", Context.MODE_PRIVATE);

        // get screen on info
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        }
        else {
            screenOn = powerManager.isScreenOn();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // if in a call or the screen is on, do nothing
        if(audioManager.getMode() == AudioManager.MODE_IN_CALL || screenOn) {
            return;
        }
        else {
            // loop through the installed packages, find which packages we can run the algorithm
            List<PackageInfo> installedPackages = appContext.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < installedPackages.size(); i++) {
                // stop if the screen was on
                screenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
                if(screenOn) {
                    running = false;
                    return;
                }
                // we check if the package is not on Hibernator Chooser and indeed the package is chosen
                if(!isAppSelectedInChooser(installedPackages.get(i).applicationInfo.packageName) &&
                        isAppChosen(installedPackages.get(i).applicationInfo.packageName)) {
                    // we check if the package is not a Device Administrator
                    if(!isDeviceAdmin(appContext, installedPackages.get(i).applicationInfo.packageName)) {
                        // we check if the package has a running service
                        if(isServiceRunning(appContext, installedPackages.get(i).applicationInfo.packageName)) {
                            // hibernate (force stop) it using libsuperuser
                            Shell.SU.run("am force-stop " + installedPackages.get(i).applicationInfo.packageName);
                            // sleep for a while
                            try {
                                // Waits 1.5 s after each force-stop, so a pass takes 1.5 s per
                                // stopped package.
                                Thread.sleep(1500);
                            }
                            catch(InterruptedException ex) {
                                // Interruption only cuts the wait short; the loop carries on.
                                Log.e("error", "Thread.sleep has thrown InterruptedException");
                            }
                        }
                    }
                }
            }
        }
    }
}
