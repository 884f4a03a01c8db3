/*
 * Moves CPU0 to a high-speed governor through a root shell, preferring performance and falling
 * back to userspace. For userspace it reads scaling_max_freq with cat and pins scaling_setspeed to
 * that value. onCreate opens GlobalPreferences and its editor. onHandleIntent runs only when su is
 * available and then sets NonSystemDefault to true.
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

public class CoreEnablePerformanceMode extends IntentService {
    public boolean running = false;

    Context appContext;
    SharedPreferences globalPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds NonSystemDefault as read in onCreate; the later write goes through the editor and
     * leaves this field as it was.
     */
    boolean nonSystemDefault;

    public CoreEnablePerformanceMode() {
        super("CoreEnablePerformanceMode");
    }

    /**
     * Returns the first preferred governor the CPU offers, or null if none
     * @return {@code String}
     */
    protected String getGovernor() {
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        String governor = null;

        // A missing or non-regular file skips the chmod and read and yields null.
        if(governorFile.exists() && governorFile.isFile()) {
            // let's chmod it first
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
            try {
                FileReader governorFileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader buffReaderFromGovernorFileReader = new BufferedReader(governorFileReader);
                String line = buffReaderFromGovernorFileReader.readLine();
                buffReaderFromGovernorFileReader.close();
                // performance wins whenever it is listed. userspace is chosen only when
                // performance is absent, and null is returned when neither appears.
                if(line.contains("performance")) { governor = "performance"; }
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
            if("performance".equals(getGovernor())) {
                // The governor file is opened to 755, given the new name, then locked to 444.
                Shell.SU.run(new String[] {
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            else if("userspace".equals(getGovernor())) {
                // read /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq
                List<String> strResult = Shell.SU.run(new String[] {
                        "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"
                });
                // build String
                StringBuilder strBuilderScalingMaxFreq = new StringBuilder();
                // The cat output lines are appended with no separator; a single line "1800000"
                // becomes "1800000". A null result leaves the builder empty.
                if(strResult != null) { for(String str : strResult) { strBuilderScalingMaxFreq.append(str); } }
                // now send command; with no frequency read there is no speed to pin, so nothing
                // is written
                try {
                    // Integer.valueOf runs while the command array is built, before any command
                    // executes, so a NumberFormatException skips all four commands, the governor
                    // change included. With 1800000 the last command becomes echo ""1800000, which
                    // the shell joins into 1800000 for scaling_setspeed.
                    Shell.SU.run(new String[] {
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"\"" + Integer.valueOf(strBuilderScalingMaxFreq.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""
                    });
                }
                catch(NumberFormatException ex) { Log.e("error", "Failed to read CPU Max Frequency"); }
            }
            // change condition data to SharedPreferences
            prefsEditor.putBoolean("NonSystemDefault", true);
            // This is set whenever su was available, whether or not a governor was written.
            prefsEditor.apply();
        }
    }
}
