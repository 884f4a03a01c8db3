/*
 * When an intent reports that the device is not on AC or USB power and root is available, applies
 * the governor for whichever saved mode flag is set. Each mode has its own lookup that reads
 * cpu0's scaling_available_governors and returns the first supported name from a fixed list; the
 * handler then writes that name to scaling_governor as root, and for userspace also pins
 * scaling_setspeed to a frequency limit. Power save mode first asks getCurrentGovernorMode which
 * mode the CPU is in and toggles: into powersave if it is not there, otherwise back to a balance
 * governor. The NonSystemDefault preference records which way it went.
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

public class LightningChargeDeactivate extends IntentService {
    /**
     * True between onCreate and onDestroy.
     */
    public boolean running = false;
    /**
     * Raw "plugged" extra from the last intent, -1 when the extra is absent.
     */
    int plugged;
    /**
     * Starts true and is cleared by getCurrentGovernorMode when scaling_setspeed does not parse;
     * nothing in this class sets it back to true, so later lookups in the same instance skip the
     * userspace frequency tests.
     */
    private boolean setspeedSupported = true;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    /**
     * Mode flags loaded from preferences in onCreate and read by onHandleIntent to pick one
     * branch.
     */
    boolean nonSystemDefault, performanceMode, balanceMode, powerSaveMode;

    public LightningChargeDeactivate() {
        super("LightningChargeDeactivate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        plugged = intent.getIntExtra("plugged", -1);

        // Runs on battery only: wireless power and a missing extra both count as not charging
        // here, so they also lead into this path.
        if (!isCharging() && Shell.SU.available()) {
            // Only one mode runs per intent: performance wins over balance, which wins over power
            // save; with no flag set nothing is written and NonSystemDefault is left as it was.
            if (performanceMode) {
                // A null result from the lookup matches no branch; each branch calls it again.
                if ("performance".equals(getPerformanceGovernor())) {
                    // Makes the governor file writable, writes the name, then restores mode 444,
                    // all in one root shell call.
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                } else
                if ("userspace".equals(getPerformanceGovernor())) {
                    // Performance under userspace means pinning the speed at the upper limit;
                    // output lines are joined, so "1500000" becomes 1500000 below.
                    List<String> max_freq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
                    StringBuilder out_max_freq = new StringBuilder();

                    if (max_freq != null) for (String line : max_freq) out_max_freq.append(line);

                    // An empty read makes valueOf throw NumberFormatException; then there is no
                    // speed to pin and nothing is written.
                    try {
                        int Max_Frequency = Integer.valueOf(out_max_freq.toString());

                        // The governor must be userspace before the speed write, as
                        // scaling_setspeed only takes a value under that governor.
                        Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"\"" + Max_Frequency + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""});
                    } catch (NumberFormatException e) {
                        Log.e("error", "Failed to read CPU Max Frequency");
                    }
                }

                // Set after the performance attempt whether or not a branch matched or the
                // frequency parsed.
                editor.putBoolean("NonSystemDefault", true);
                editor.apply();
            } else
            if (balanceMode) {
                // getBalanceGovernor re-reads the governors file and re-runs its chmod on each of
                // these calls, up to five times when nothing matches.
                if ("elementalx".equals(getBalanceGovernor())) {
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                } else
                if ("interactivex".equals(getBalanceGovernor())) {
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                } else
                if ("interactive".equals(getBalanceGovernor())) {
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                } else
                if ("ondemand".equals(getBalanceGovernor())) {
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                } else
                if ("ondemandx".equals(getBalanceGovernor())) {
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                }

                // Marks the balance choice as non-default too, even when the lookup returned null
                // and no governor was written.
                editor.putBoolean("NonSystemDefault", true);
                editor.apply();
            } else
            if (powerSaveMode) {
                // getCurrentGovernorMode returns null when the governor matches no known mode,
                // which counts as not powersave.
                if (!"powersave".equals(getCurrentGovernorMode())) {
                    // Checks root again before the writes; when this fails, no governor is written
                    // and NonSystemDefault is left unchanged.
                    if (Shell.SU.available()) {
                        // Same priority as the charging service: powersave, then conservative,
                        // then userspace pinned at the lower limit.
                        if ("powersave".equals(getPowersaveGovernor())) {
                            Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                    "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                    "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                        } else
                        if ("conservative".equals(getPowersaveGovernor())) {
                            Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                    "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                    "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                        } else
                        if ("userspace".equals(getPowersaveGovernor())) {
                            // Lower limit read as root and joined into one string; "300000" parses
                            // to 300000 and is written to scaling_setspeed after the governor
                            // switch.
                            List<String> min_freq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                            StringBuilder out_min_freq = new StringBuilder();

                            if (min_freq != null) for (String line : min_freq) out_min_freq.append(line);

                            try {
                                int Min_Frequency = Integer.valueOf(out_min_freq.toString());

                                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                        "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                        "echo \"\"" + Min_Frequency + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""});
                            } catch (NumberFormatException e) {
                                Log.e("error", "Failed to read CPU Minimum Frequency");
                            }
                        }

                        // Entering powersave is recorded as a non-system default.
                        editor.putBoolean("NonSystemDefault", true);
                        editor.apply();
                    }
                } else {
                    // Already in powersave: switch back to the first balance governor the kernel
                    // lists, with elementalx and the x variants tried before interactive and
                    // ondemand.
                    if ("elementalx".equals(getBalanceGovernor())) {
                        Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                    } else
                    if ("interactivex".equals(getBalanceGovernor())) {
                        Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                    } else
                    if ("interactive".equals(getBalanceGovernor())) {
                        Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                    } else
                    if ("ondemand".equals(getBalanceGovernor())) {
                        Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                    } else
                    if ("ondemandx".equals(getBalanceGovernor())) {
                        Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
                    }

                    // Returning to a balance governor clears the flag, so as long as the mode is
                    // detected, repeated power-save runs toggle both the governor and
                    // NonSystemDefault.
                    editor.putBoolean("NonSystemDefault", false);
                    editor.apply();
                }
            }
        }
    }

    protected boolean isCharging() {
        // Only AC (1) and USB (2) count as charging.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Prefers performance over userspace whatever the listing order; returns null when the file is
     * missing, cannot be read or lists neither.
     */
    protected String getPerformanceGovernor() {
        File governorsFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        String active = null;

        if (governorsFile.exists() && governorsFile.isFile()) {
            // The root chmod runs first so this process can open the file for reading.
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            try {
                BufferedReader br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors"));
                // The governors list is on one line, so readLine returns all of it.
                String Available_Governors = br.readLine();
                br.close();

                if (Available_Governors.contains("performance")) {
                    active = "performance";
                } else if (Available_Governors.contains("userspace")) {
                    active = "userspace";
                }
            } catch (IOException e) {
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }

        return active;
    }

    /**
     * Substring checks make order matter: interactive also matches interactivex, and ondemand
     * matches ondemandx, so the x names are tested first.
     */
    protected String getBalanceGovernor() {
        File governorsFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        String active = null;

        if (governorsFile.exists() && governorsFile.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            try {
                BufferedReader br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors"));
                String Available_Governors = br.readLine();
                br.close();

                if (Available_Governors.contains("elementalx")) {
                    active = "elementalx";
                } else if (Available_Governors.contains("interactivex")) {
                    active = "interactivex";
                } else if (Available_Governors.contains("interactive")) {
                    active = "interactive";
                } else if (Available_Governors.contains("ondemandx")) {
                    active = "ondemandx";
                } else if (Available_Governors.contains("ondemand")) {
                    active = "ondemand";
                }
            } catch (IOException e) {
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }

        return active;
    }

    /**
     * Fixed order powersave, conservative, userspace; returns null when none is listed or the file
     * cannot be read.
     */
    protected String getPowersaveGovernor() {
        File governorsFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        String active = null;

        if (governorsFile.exists() && governorsFile.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            try {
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

    /**
     * Classifies cpu0's active governor as performance, balance or powersave, using
     * scaling_setspeed to place a userspace governor: pinned at the max limit it counts as
     * performance, at the min limit as powersave. Returns null when the governor file is missing
     * or unreadable or the name fits no group, for example userspace at a speed between the two
     * limits.
     */
    protected String getCurrentGovernorMode() {
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
        String current = null;

        if (governorFile.exists() && governorFile.isFile()) {
            // The root chmod lets this process read the current governor.
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"");

            try {
                BufferedReader br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"));
                // Only the first line holds the governor name.
                String Current_Governor = br.readLine();
                br.close();

                // Each read is a separate root shell call; an empty result gives 0 for max and
                // min below.
                List<String> max_freq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
                // setspeed is read alongside the limits so a userspace governor can be compared
                // against them.
                List<String> min_freq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                List<String> setSpeed = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed"});

                StringBuilder out_max_freq = new StringBuilder();
                StringBuilder out_min_freq = new StringBuilder();
                StringBuilder out_setSpeed = new StringBuilder();

                // Lines are concatenated without separators before parsing.
                if (max_freq != null) for (String line : max_freq) out_max_freq.append(line);
                if (min_freq != null) for (String line : min_freq) out_min_freq.append(line);
                if (setSpeed != null) for (String line : setSpeed) out_setSpeed.append(line);

                int Max_Frequency;
                int Min_Frequency;

                // One failure zeroes both limits, even if the max value had already parsed.
                try {
                    Max_Frequency = Integer.valueOf(out_max_freq.toString());
                    Min_Frequency = Integer.valueOf(out_min_freq.toString());
                } catch (NumberFormatException e) {
                    Max_Frequency = 0;
                    Min_Frequency = 0;
                    Log.e("error", "Failed to read CPU frequency limits");
                }
                // Starts at 0 so the comparisons below have a value even if parsing fails.
                int Set_Speed = 0;

                // setspeed also reads as a non-number unless userspace is active.
                try {
                    Set_Speed = Integer.valueOf(out_setSpeed.toString());
                } catch (NumberFormatException e) {
                    setspeedSupported = false;

                    Log.e("error", "scaling_setspeed currently is not activated");
                }

                if (setspeedSupported) {
                    // Example: governor userspace, setspeed 1500000 and max 1500000 give
                    // performance; setspeed 300000 and min 300000 give powersave. Performance is
                    // tested first, so when max equals min a pinned userspace counts as
                    // performance. Substring checks let interactive match interactivex and
                    // ondemand match ondemandx, but all of them land in balance.
                    if (Current_Governor.contains("performance") || (Current_Governor.contains("userspace") && Set_Speed == Max_Frequency)) {
                        current = "performance";
                    } else if (Current_Governor.contains("elementalx") || Current_Governor.contains("interactivex") || Current_Governor.contains("interactive") || Current_Governor.contains("ondemand") || Current_Governor.contains("ondemandx")) {
                        current = "balance";
                    } else if (Current_Governor.contains("powersave") || Current_Governor.contains("conservative") || (Current_Governor.contains("userspace") && Set_Speed == Min_Frequency)) {
                        current = "powersave";
                    }
                } else {
                    // Without a readable setspeed, a userspace governor fits no group and the
                    // result is null.
                    if (Current_Governor.contains("performance")) {
                        current = "performance";
                    } else if (Current_Governor.contains("elementalx") || Current_Governor.contains("interactivex") || Current_Governor.contains("interactive") || Current_Governor.contains("ondemand") || Current_Governor.contains("ondemandx")) {
                        current = "balance";
                    } else if (Current_Governor.contains("powersave") || Current_Governor.contains("conservative")) {
                        current = "powersave";
                    }
                }
            } catch (IOException e) {
                Log.e("error", "Failed to read Current CPU Governor Info");
            }
        }

        return current;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // running marks the instance as live until onDestroy clears it.
        running = true;
        context = getApplicationContext();
        // The mode flags are read once at creation, so later preference
        // changes take effect only on a new service instance.
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // One editor is reused by every branch of onHandleIntent.
        editor = prefs.edit();
        nonSystemDefault = prefs.getBoolean("NonSystemDefault", false);
        performanceMode = prefs.getBoolean("PerformanceMode", false);
        balanceMode = prefs.getBoolean("BalanceMode", false);
        powerSaveMode = prefs.getBoolean("PowerSaveMode", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
    }
}
