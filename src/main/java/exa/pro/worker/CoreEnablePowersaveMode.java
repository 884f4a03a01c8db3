/*
 * Moves CPU0 to a low-power governor through a root shell, preferring powersave, then
 * conservative, then userspace. For userspace it reads scaling_min_freq with cat and pins
 * scaling_setspeed to that value. onCreate opens GlobalPreferences and keeps one editor.
 * onHandleIntent runs only when su is available, calls getGovernor again for each comparison, and
 * afterwards sets NonSystemDefault to true.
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
import java.util.List;

public class CoreEnablePowersaveMode extends IntentService {
    public boolean running = false;

    Context appContext;
    SharedPreferences globalPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds NonSystemDefault as read in onCreate; onHandleIntent writes the preference through the
     * editor and leaves this field as it was.
     */
    boolean nonSystemDefault;

    public CoreEnablePowersaveMode() {
        super("CoreEnablePowersaveMode");
    }

    /**
     * Returns the first preferred governor the CPU offers, or null if none
     * @return {@code String}
     */
    protected String getGovernor() {
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        String governor = null;

        // When the path is missing or is not a regular file, neither the chmod nor the read
        // happens and null is returned.
        if(governorFile.exists() && governorFile.isFile()) {
            // let's chmod it first
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
            try {
                FileReader governorFileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader buffReaderFromGovernorFileReader = new BufferedReader(governorFileReader);
                String line = buffReaderFromGovernorFileReader.readLine();
                buffReaderFromGovernorFileReader.close();
                // For a list such as "userspace conservative ondemand", powersave misses and
                // conservative is returned. userspace is chosen only when neither of the first two
                // appears.
                if(line.contains("powersave")) { governor = "powersave"; }
                else if(line.contains("conservative")) { governor = "conservative"; }
                else if(line.contains("userspace")) { governor = "userspace"; }
            }
            catch(IOException ex) { Log.e("error", "Failed to read CPU Governor Info"); }
        }
        return governor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        appContext = getApplicationContext();
        globalPrefs = appContext.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        prefsEditor = globalPrefs.edit();

        // get current non-system default
        nonSystemDefault = globalPrefs.getBoolean("NonSystemDefault", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // check su access
        if(Shell.SU.available()) {
            // switch governor if found
            if("powersave".equals(getGovernor())) {
                // The governor file is made writable with 755, given the new name, and set back to
                // 444.
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            else if("conservative".equals(getGovernor())) {
                // Each comparison calls getGovernor again, so reaching this test has already
                // re-run the chmod and re-read the list once more.
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            else if("userspace".equals(getGovernor())) {
                // read /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq
                List<String> strResult = Shell.SU.run(new String[] {
                        "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"
                });
                // build String
                StringBuilder strBuilderScalingMinFreq = new StringBuilder();
                // The output lines are joined with no separator, so one line "300000" stays
                // "300000". A null result leaves the builder empty.
                if(strResult != null) { for(String str : strResult) { strBuilderScalingMinFreq.append(str); } }
                // now send command; with no frequency read there is no speed to pin, so nothing
                // is written
                try {
                    // Integer.valueOf is evaluated while the array is built, so a
                    // NumberFormatException aborts all four commands, the governor write included.
                    // With 300000 the last command becomes echo ""300000, which the shell joins
                    // into 300000.
                    Shell.SU.run(new String[] {
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"\"" + Integer.valueOf(strBuilderScalingMinFreq.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""
                    });
                }
                catch(NumberFormatException ex) { Log.e("error", "Failed to read CPU Minimum Frequency"); }
            }
            // change condition data to SharedPreferences
            prefsEditor.putBoolean("NonSystemDefault", true);
            // Set whenever su was available, even when none of the branches wrote a governor.
            prefsEditor.apply();
        }
    }
}
