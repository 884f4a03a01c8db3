/*
 * Handles a start intent by reading its "plugged" extra and, when the device is on AC or USB power
 * and root is available, switching cpu0's scaling governor through root shell commands to the
 * first of powersave, conservative or userspace that the kernel lists. For userspace it also pins
 * scaling_setspeed to the current scaling_min_freq. onCreate loads the shared preferences and one
 * editor, which onHandleIntent later uses to record NonSystemDefault as true after each charging
 * run.
 */
package exa.pro.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class LightningChargeActivate extends IntentService {
    /**
     * True from onCreate until onDestroy; only this service's own lifecycle callbacks set it.
     */
    public boolean running = false;
    /**
     * Raw "plugged" extra of the last handled intent; -1 when the extra is absent, which
     * isCharging treats as not charging.
     */
    int plugged;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    boolean nonSystemDefault;

    public LightningChargeActivate() {
        super("LightningChargeActivate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        plugged = intent.getIntExtra("plugged", -1);

        // Each else-if below calls getCpuGovernor again, so a single run may re-read the governors
        // file and re-run its chmod up to three times.
        if (isCharging() && Shell.SU.available()) {
            // getCpuGovernor returns null when the governors file is absent or unreadable or
            // lists none of the three; then no branch matches.
            if ("powersave".equals(getCpuGovernor())) {
                // Makes the governor file writable, writes the name, then sets mode 444 so it is
                // read-only again; the three commands run in this order in one root shell call.
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else
            if ("conservative".equals(getCpuGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else
            if ("userspace".equals(getCpuGovernor())) {
                // Reads the lower frequency limit as root; output lines are joined with no
                // separator, so a single line "300000" parses to 300000.
                List<String> min_freq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                StringBuilder out_min_freq = new StringBuilder();

                if (min_freq != null) for (String line : min_freq) out_min_freq.append(line);

                // An empty or missing read leaves the builder empty and valueOf throws
                // NumberFormatException; then there is no speed to pin and nothing is written.
                try {
                    int Min_Frequency = Integer.valueOf(out_min_freq.toString());

                    // The governor is switched to userspace before scaling_setspeed is written,
                    // since that file only takes a speed under the userspace governor.
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"\"" + Min_Frequency + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""});
                } catch (NumberFormatException e) {
                    Log.e("error", "Failed to read CPU Minimum Frequency");
                }
            }

            // Recorded whenever the device is charging and root is present, even if no governor
            // branch matched or the frequency read failed.
            editor.putBoolean("NonSystemDefault", true);
            editor.apply();
        }
    }

    protected boolean isCharging() {
        // Only AC (1) and USB (2) count; wireless power (4) and the -1 default both give false.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Priority is fixed: powersave wins over conservative, which wins over userspace, whatever
     * order the kernel lists them in; the root chmod runs first so this process can open the file.
     */
    protected String getCpuGovernor() {
        File governorsFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        String active = null;

        if (governorsFile.exists() && governorsFile.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            try {
                // The governors list sits on one line, so only the first line is read.
                BufferedReader br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors"));
                String Available_Governors = br.readLine();
                br.close();

                if (Available_Governors.contains("powersave")) {
                    active = "powersave";
                } else if (Available_Governors.contains("conservative")) {
                    active = "conservative";
                } else if (Available_Governors.contains("userspace")) {
                    active = "userspace";
                }
            } catch (IOException e) {
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }

        return active;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        context = getApplicationContext();
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // One editor is created per instance and shared by every intent it handles.
        editor = prefs.edit();
        nonSystemDefault = prefs.getBoolean("NonSystemDefault", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }
}
