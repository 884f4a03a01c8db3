/*
 * Switches CPU0's frequency governor through a root shell to the first of elementalx,
 * interactivex, interactive, ondemandx or ondemand that the kernel lists as available, then sets
 * NonSystemDefault to true. onCreate opens GlobalPreferences and keeps one editor. onHandleIntent
 * runs only when su is available and calls getGovernor again for each comparison, so the
 * available-governors file can be chmodded and re-read up to five times per intent. If none of the
 * five is listed, no governor is written, but the flag is still set.
 */
package exa.pro.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CoreEnableBalanceMode extends IntentService {
    /**
     * An instance field, true from onCreate until onDestroy; each service instance has its own
     * copy.
     */
    public boolean running = false;

    Context appContext;
    SharedPreferences globalPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds NonSystemDefault as it was when the service was created; onHandleIntent writes the
     * preference directly and leaves this field as it was.
     */
    boolean nonSystemDefault;

    public CoreEnableBalanceMode() {
        super("CoreEnableBalanceMode");
    }

    /**
     * Returns the first preferred governor the CPU offers, or null if none
     * @return {@code String}
     */
    protected String getGovernor() {
        // Only cpu0's list is consulted, and the writes in onHandleIntent also target only cpu0's
        // scaling_governor.
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        String governor = null;

        // If the path is missing or is not a regular file, no chmod or read happens and null is
        // returned.
        if(governorFile.exists() && governorFile.isFile()) {
            // let's chmod it first
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
            try {
                FileReader governorFileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader buffReaderFromGovernorFileReader = new BufferedReader(governorFileReader);
                // Only the first line of the file is read and searched.
                String line = buffReaderFromGovernorFileReader.readLine();
                buffReaderFromGovernorFileReader.close();
                // contains() is a substring test, so the order matters: interactivex before
                // interactive, and ondemandx before ondemand.
                if(line.contains("elementalx")) { governor = "elementalx"; }
                else if(line.contains("interactivex")) { governor = "interactivex"; }
                else if(line.contains("interactive")) { governor = "interactive"; }
                else if(line.contains("ondemandx")) { governor = "ondemandx"; }
                else if(line.contains("ondemand")) { governor = "ondemand"; }
            }
            catch(IOException ex) { Log.e("error", "Failed to read CPU Governor Info"); }
        }
        // For a list such as "ondemand userspace performance", the first four tests miss and
        // ondemand is returned. A list containing none of the five names returns null.
        return governor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        appContext = getApplicationContext();
        globalPrefs = appContext.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // This single editor is created once here and reused by onHandleIntent for the final flag
        // write.
        prefsEditor = globalPrefs.edit();

        // get current non-system default
        nonSystemDefault = globalPrefs.getBoolean("NonSystemDefault", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    /**
     * IntentService handles intents one at a time on its worker thread, so these root commands and
     * file reads stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // check su access
        if(Shell.SU.available()) {
            // switch governor if found
            if("elementalx".equals(getGovernor())) {
                // Each write makes scaling_governor mode 755, echoes the chosen name into it, then
                // sets it to 444, so the file is left read-only after the change.
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            else if("interactivex".equals(getGovernor())) {
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            else if("interactive".equals(getGovernor())) {
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            else if("ondemand".equals(getGovernor())) {
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            else if("ondemandx".equals(getGovernor())) {
                // Reached only when getGovernor returns exactly ondemandx; equals() compares whole
                // strings, so the ondemand test above does not catch it.
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            // change condition data to SharedPreferences
            prefsEditor.putBoolean("NonSystemDefault", true);
            // NonSystemDefault becomes true whenever su is available, even if no branch above
            // wrote a governor.
            prefsEditor.apply();
        }
    }
}
