/*
 * Lets a rooted device switch cpu0 between performance, balance and power-save modes by writing a
 * governor name to the cpufreq sysfs files through a root shell. For each mode it uses the first
 * governor it supports that appears in scaling_available_governors. On resume it registers a
 * battery receiver and runs RootCheckTask: without root it falls back to the dashboard, and with
 * root it runs InitTask, which records which modes are unsupported, shows the switch page and
 * re-applies saved modes. Switch listeners act only after InitTask sets `initialized`. Battery
 * broadcasts rerun the same re-apply logic, which yields to charging while the powersave category
 * is active and LightningCharge is on.
 */
package exa.pro.connectivity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.chainfire.libsuperuser.Application;
import eu.chainfire.libsuperuser.Shell;

import exa.pro.powersaver.DashboardFragment;

import exa.pro.ubs.r.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CoreTuningFragment extends Fragment {
    /**
     * Set by InitTask when at least one mode has a governor; InitTask.onPostExecute reads it to
     * decide whether to leave the first ViewFlipper page and set up the switches.
     */
    private boolean hasGovernor = false;
    Context appContext;
    Fragment nextFragment;
    FragmentTransaction transaction;
    ViewFlipper flipper;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Switch performanceSwitch, balanceSwitch, powerSaveSwitch;
    TextView statusText;
    /**
     * Mode category returned by getCurrentGovernor, captured in InitTask's background step; only
     * InitTask.onPostExecute reads it, while the battery receiver reads the governor fresh each
     * time.
     */
    String savedGovernor;
    /**
     * EXTRA_PLUGGED from the latest battery broadcast, -1 when the extra is absent; isCharging is
     * true only for AC or USB, so any other plug type counts as not charging.
     */
    int pluggedState;
    /**
     * The four mode flags are read from preferences in onCreateView and nonSystemDefault in
     * onResume; the switch listeners and tasks write the preferences but not these fields.
     */
    boolean performanceMode, balanceMode, powerSaveMode, lightningCharge, nonSystemDefault, isCharging;
    /**
     * Cleared by getCurrentGovernor when scaling_setspeed does not parse, and not set back to true
     * anywhere in this class, so later calls use the branch without userspace matching.
     */
    private boolean setspeedSupported = true;
    /**
     * Gates the switch listeners: false from onPause until InitTask finishes, so programmatic
     * setChecked calls made during setup do not start tasks or rewrite preferences.
     */
    protected boolean initialized = false;
    /**
     * Static, so these flags are shared by every instance and outlive the fragment; InitTask only
     * ever sets the unsupported flags to true, and only onPause resets rootGranted.
     */
    private static boolean rootGranted = false, performanceUnsupported = false, balanceUnsupported = false, powerSaveUnsupported = false;

    /**
     * Returns "performance" if the cpu0 available-governor list contains it, otherwise
     * "userspace", otherwise null; null also when the file is missing or reading fails.
     */
    protected String getPerformanceGovernor() {
        String governor = null;

        File govList = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

        if (govList.exists() && govList.isFile()) {
            // The file is made readable through the root shell before the plain FileReader below,
            // which runs without root, opens it.
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            try {
                FileReader reader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader bufferedReader = new BufferedReader(reader);

                // Only the first line is read, and matching uses contains, so a governor whose
                // name holds "performance" as a substring also counts.
                String text = bufferedReader.readLine();
                bufferedReader.close();

                if(text.contains("performance"))
                    governor = "performance";
                else if (text.contains("userspace"))
                    governor = "userspace";

            } catch (IOException e) {
                Log.e("error", "Failed to read Available CPU Governor Info");
            }
        }

        return governor;
    }

    /**
     * Picks the balance governor in fixed priority: elementalx, interactivex, interactive,
     * ondemandx, ondemand; null if none is listed, the file is missing or reading fails.
     */
    protected String getBalanceGovernor() {
        String governor = null;

        File govList = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

        if (govList.exists() && govList.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            try {
                FileReader reader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader bufferedReader = new BufferedReader(reader);

                String text = bufferedReader.readLine();
                bufferedReader.close();

                // Longer names are tested before their prefixes because contains("interactive") is
                // also true for "interactivex"; for example "ondemandx interactive performance"
                // yields "interactive", the earliest match in this order, not the first in the
                // file.
                if (text.contains("elementalx"))
                    governor = "elementalx";
                else if (text.contains("interactivex"))
                    governor = "interactivex";
                else if (text.contains("interactive"))
                    governor = "interactive";
                else if (text.contains("ondemandx"))
                    governor = "ondemandx";
                else if (text.contains("ondemand"))
                    governor = "ondemand";


            } catch (IOException e) {
                Log.e("error", "Failed to read Available CPU Governor Info");
            }
        }

        return governor;
    }

    /**
     * Picks the power-save governor in the order powersave, conservative, userspace; null when
     * none matches or the list cannot be read.
     */
    protected String getPowerSaveGovernor() {
        String governor = null;

        File govList = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

        if (govList.exists() && govList.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            try {
                FileReader reader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader bufferedReader = new BufferedReader(reader);

                String text = bufferedReader.readLine();
                bufferedReader.close();

                // Example: a list "userspace conservative ondemand" yields "conservative", since
                // powersave is absent and conservative outranks userspace whatever its position in
                // the file.
                if (text.contains("powersave"))
                    governor = "powersave";
                else if (text.contains("conservative"))
                    governor = "conservative";
                else if (text.contains("userspace"))
                    governor = "userspace";


            } catch (IOException e) {
                Log.e("error", "Failed to read Available CPU Governor Info");
            }
        }

        return governor;
    }

    // Maps the active governor of cpu0 to "performance", "balance" or "powersave", or null if none applies
    protected String getCurrentGovernor() {
        // The governor name is read with a FileReader, while the three frequency files are read
        // through root cat commands below.
        File currentGov = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");

        if (currentGov.exists() && currentGov.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"");

            try {
                FileReader reader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
                BufferedReader bufferedReader = new BufferedReader(reader);

                String text = bufferedReader.readLine();
                bufferedReader.close();

                // Each SU.run call returns the command's output lines, or null, which the loops
                // below treat as empty output.
                List<String> maxFreqText = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
                List<String> minFreqText = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                List<String> setspeedText = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed"});

                StringBuilder maxFreqBuilder = new StringBuilder();
                StringBuilder minFreqBuilder = new StringBuilder();
                StringBuilder setspeedBuilder = new StringBuilder();

                if (maxFreqText != null)
                    for (String line : maxFreqText)
                        maxFreqBuilder.append(line);

                if (minFreqText != null)
                    for (String line : minFreqText)
                        minFreqBuilder.append(line);

                if (setspeedText != null)
                    for (String line : setspeedText)
                        setspeedBuilder.append(line);

                // Each shell call may return several lines; they are concatenated before parsing,
                // so a value split across lines still parses as one number. Without root they stay
                // empty, and 0 is used, as for scaling_setspeed below.
                int max;
                int min;

                // Both values are parsed in one try, so if either fails both min and max fall back
                // to 0.
                try {
                    max = Integer.valueOf(maxFreqBuilder.toString());
                    min = Integer.valueOf(minFreqBuilder.toString());
                } catch (NumberFormatException e) {
                    max = 0;
                    min = 0;
                    Log.e("error", "Failed to read CPU frequency limits");
                }

                int setspeed;

                try {
                    setspeed = Integer.valueOf(setspeedBuilder.toString());
                } catch (NumberFormatException e) {
                    // The flag flips for the lifetime of this instance, not just this call, so
                    // userspace is never classified by frequency afterwards.
                    setspeedSupported = false;
                    setspeed = 0;
                    Log.e("error", "scaling_setspeed currently is not activated");
                }

                // Example with setspeed support: governor userspace, max 1800000, min 300000,
                // setspeed 1800000 gives "performance"; setspeed 300000 gives "powersave"; any
                // other setspeed matches no branch and the method returns null.
                if (setspeedSupported) {
                    // A userspace governor counts as performance or powersave depending on the pinned frequency
                    if (text.contains("performance") || (text.contains("userspace") && setspeed == max))
                        return "performance";
                    else if (text.contains("elementalx") || text.contains("interactivex") || text.contains("interactive") || text.contains("ondemand") || text.contains("ondemandx"))
                        return "balance";
                    else if (text.contains("powersave") || text.contains("conservative") || (text.contains("userspace") && setspeed == min))
                        return "powersave";
                } else {
                    // Without scaling_setspeed, userspace matches none of these branches, so the
                    // method returns null for it.
                    if (text.contains("performance"))
                        return "performance";
                    else if (text.contains("elementalx") || text.contains("interactivex") || text.contains("interactive") || text.contains("ondemand") || text.contains("ondemandx"))
                        return "balance";
                    else if (text.contains("powersave") || text.contains("conservative"))
                        return "powersave";
                }


            } catch (IOException e) {
                Log.e("error", "Failed to read Current CPU Governor Info");
            }
        }

        // Reached for a missing governor file, a read failure, or a governor name outside the
        // three categories.
        return null;
    }

    /**
     * Runs on the main thread for each ACTION_BATTERY_CHANGED broadcast while registered between
     * onResume and onPause; each getCurrentGovernor call below issues several root shell commands.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is an int bit code from BatteryManager; the comparison uses equality, so
            // only the plain AC or USB values set isCharging.
            pluggedState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            isCharging = pluggedState == BatteryManager.BATTERY_PLUGGED_AC || pluggedState == BatteryManager.BATTERY_PLUGGED_USB;

            // The normal branch runs unless LightningCharge is enabled, the device is on AC or USB
            // power, and the current governor is in the powersave category; in that case the else
            // branch disables the switches.
            if(!(lightningCharge && isCharging && "powersave".equals(getCurrentGovernor()))) {
                statusText.setText(R.string.set_core_mode_to);

                if (performanceUnsupported)
                    performanceSwitch.setEnabled(false);
                else {
                    // A mode is re-applied only when its saved flag is set: if the live governor
                    // differs a task rewrites it, otherwise the UI is made to match. If
                    // initialized is already true, setChecked(true) here fires the switch listener
                    // just as a user tap would.
                    if (performanceMode) {
                        if (!("performance".equals(getCurrentGovernor())))
                            new PerformanceTask().execute();
                        else {
                            performanceSwitch.setChecked(true);
                            balanceSwitch.setEnabled(false);
                            powerSaveSwitch.setEnabled(false);
                        }
                    }
                }

                if (balanceUnsupported)
                    balanceSwitch.setEnabled(false);
                else {
                    // Balance is re-applied only while NonSystemDefault is true; the mode tasks
                    // set that preference and RevertTask clears it.
                    if (balanceMode && nonSystemDefault) {
                        if (!("balance".equals(getCurrentGovernor())))
                            new BalanceTask().execute();
                        else {
                            balanceSwitch.setChecked(true);
                            performanceSwitch.setEnabled(false);
                            powerSaveSwitch.setEnabled(false);
                        }
                    }
                }

                if (powerSaveUnsupported)
                    powerSaveSwitch.setEnabled(false);
                else {
                    if (powerSaveMode) {
                        if (!("powersave".equals(getCurrentGovernor())))
                            new PowerSaveTask().execute();
                        else {
                            powerSaveSwitch.setChecked(true);
                            performanceSwitch.setEnabled(false);
                            balanceSwitch.setEnabled(false);
                        }
                    }
                }
            } else {
                // Supported switches are disabled and relabelled not_available; unsupported ones
                // are only disabled and keep their label.
                statusText.setText(R.string.managed_by_lc);
                if (performanceUnsupported)
                    performanceSwitch.setEnabled(false);
                else {
                    performanceSwitch.setEnabled(false);
                    performanceSwitch.setText(R.string.not_available);
                }

                if (balanceUnsupported)
                    balanceSwitch.setEnabled(false);
                else {
                    balanceSwitch.setEnabled(false);
                    balanceSwitch.setText(R.string.not_available);
                }

                if (powerSaveUnsupported) {
                    powerSaveSwitch.setEnabled(false);
                }
                else {
                    powerSaveSwitch.setEnabled(false);
                    powerSaveSwitch.setText(R.string.not_available);
                }
            }
        }
    };

    /**
     * Binds the three switches and the status text, loads the saved mode flags and attaches
     * listeners; root checks and governor probing wait for onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(R.string.core_tuning);
        View view = inflater.inflate(R.layout.core_tuning, container, false);

        // The application context is used both to register and to unregister the battery receiver,
        // so onPause unregisters on the same context onResume registered with.
        appContext = getActivity().getApplicationContext();
        flipper = view.findViewById(R.id.viewFlipper);

        // "GlobalPreferences" holds the mode flags, LightningCharge and NonSystemDefault shared
        // with the background tasks; prefsEditor is one editor used for all writes.
        prefs = appContext.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        performanceMode = prefs.getBoolean("PerformanceMode", false);
        balanceMode = prefs.getBoolean("BalanceMode", false);
        powerSaveMode = prefs.getBoolean("PowerSaveMode", false);
        lightningCharge = prefs.getBoolean("LightningCharge", false);

        performanceSwitch = view.findViewById(R.id.switch1);
        balanceSwitch = view.findViewById(R.id.switch2);
        powerSaveSwitch = view.findViewById(R.id.switch3);
        statusText = view.findViewById(R.id.textView3);

        // Checking starts PerformanceTask, disables the other supported switches and saves
        // PerformanceMode; unchecking starts RevertTask, re-enables them and clears the flag.
        performanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (initialized) {
                    if (isChecked) {
                        new PerformanceTask().execute();
                        // Switches whose mode has no governor are skipped, so they stay disabled
                        // as InitTask or the receiver left them.
                        if (!balanceUnsupported)
                            balanceSwitch.setEnabled(false);
                        if (!powerSaveUnsupported)
                            powerSaveSwitch.setEnabled(false);
                        prefsEditor.putBoolean("PerformanceMode", true);
                        prefsEditor.apply();
                    } else {
                        new RevertTask().execute();
                        if (!balanceUnsupported)
                            balanceSwitch.setEnabled(true);
                        if (!powerSaveUnsupported)
                            powerSaveSwitch.setEnabled(true);
                        prefsEditor.putBoolean("PerformanceMode", false);
                        prefsEditor.apply();
                    }
                }
            }
        });

        // Same pattern as the performance switch, for BalanceMode and BalanceTask.
        balanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (initialized) {
                    if (isChecked) {
                        new BalanceTask().execute();
                        if (!performanceUnsupported)
                            performanceSwitch.setEnabled(false);
                        if (!powerSaveUnsupported)
                            powerSaveSwitch.setEnabled(false);
                        prefsEditor.putBoolean("BalanceMode", true);
                        prefsEditor.apply();
                    } else {
                        new RevertTask().execute();
                        if (!performanceUnsupported)
                            performanceSwitch.setEnabled(true);
                        if (!powerSaveUnsupported)
                            powerSaveSwitch.setEnabled(true);
                        prefsEditor.putBoolean("BalanceMode", false);
                        prefsEditor.apply();
                    }
                }
            }
        });

        // Same pattern as the performance switch, for PowerSaveMode and PowerSaveTask.
        powerSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (initialized) {
                    if (isChecked) {
                        new PowerSaveTask().execute();
                        if (!performanceUnsupported)
                            performanceSwitch.setEnabled(false);
                        if (!balanceUnsupported)
                            balanceSwitch.setEnabled(false);
                        prefsEditor.putBoolean("PowerSaveMode", true);
                        prefsEditor.apply();
                    } else {
                        new RevertTask().execute();
                        if (!performanceUnsupported)
                            performanceSwitch.setEnabled(true);
                        if (!balanceUnsupported)
                            balanceSwitch.setEnabled(true);
                        prefsEditor.putBoolean("PowerSaveMode", false);
                        prefsEditor.apply();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing rootGranted makes the next onResume check root afresh, and clearing initialized
        // makes the listeners ignore changes until InitTask completes again.
        rootGranted = false;
        initialized = false;
        // Pairs with the registration in onResume; both use appContext.
        appContext.unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so it reflects NonSystemDefault writes made by tasks since the last
        // visit.
        nonSystemDefault = prefs.getBoolean("NonSystemDefault", false);
        // The receiver is live before RootCheckTask and InitTask finish, so a broadcast can arrive
        // before the unsupported flags and the switch page are set up.
        appContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        new RootCheckTask().execute();
    }

    /**
     * Checks root on a background thread, then on the main thread either starts InitTask or shows
     * a toast and replaces this fragment with DashboardFragment.
     */
    private class RootCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Only sets rootGranted to true; it was reset to false in onPause, so a failed check
            // leaves it false.
            if (Shell.SU.available())
                rootGranted = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (rootGranted)
                new InitTask().execute();
            else {
                Application.toast(appContext, getString(R.string.root_access_denied));
                // The back stack is emptied before the dashboard is shown, so pressing back
                // leaves the app instead of returning to this screen and its root check.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The dashboard replaces this fragment in fragmentHolder; nothing is added to the
                // back stack.
                transaction = getFragmentManager().beginTransaction();
                nextFragment = new DashboardFragment();
                transaction.replace(R.id.fragmentHolder, nextFragment);
                transaction.commit();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Shows a non-cancelable progress dialog while probing which modes have a governor, then sets
     * up the switches and finally sets initialized.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        /**
         * A null parent lets the progress layout be inflated without attaching it to any view
         * group.
         */
        final ViewGroup dialogParent = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;
        @Override
        protected Void doInBackground(Void... params) {
            if (Shell.SU.available()) {
                // Each getter is called again below, so the governor list is read and chmodded
                // several times; savedGovernor is recorded only when some mode is supported.
                if (getPerformanceGovernor() != null || getBalanceGovernor() != null || getPowerSaveGovernor() != null) {
                    hasGovernor = true;
                    savedGovernor = getCurrentGovernor();
                }

                // A mode with no governor is marked unsupported; these static flags are never
                // cleared in this class.
                if (getPerformanceGovernor() == null)
                    performanceUnsupported = true;

                if (getBalanceGovernor() == null)
                    balanceUnsupported = true;

                if (getPowerSaveGovernor() == null)
                    powerSaveUnsupported = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only while the fragment is visible are the dialog dismissed, the switches set up and
            // initialized set.
            if (isVisible()) {
                // Must use the same version test as onPreExecute, because only one of dialog and
                // progressDialog is created and the other stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }

                // With no supported mode the flipper stays on its first page and the switches are
                // left untouched.
                if (hasGovernor) {
                    // Advances the ViewFlipper from its first page to the next, which holds the
                    // switches.
                    flipper.showNext();

                    // Same decision as the battery receiver, but using savedGovernor read in the
                    // background step rather than a fresh getCurrentGovernor call.
                    if (!(lightningCharge && isCharging && "powersave".equals(savedGovernor))) {
                        statusText.setText(R.string.set_core_mode_to);
                        if (performanceUnsupported)
                            performanceSwitch.setEnabled(false);
                        else {
                            if (performanceMode) {
                                if (!("performance".equals(getCurrentGovernor())))
                                    new PerformanceTask().execute();
                                else {
                                    performanceSwitch.setChecked(true);
                                    balanceSwitch.setEnabled(false);
                                    powerSaveSwitch.setEnabled(false);
                                }
                            }
                        }

                        if (balanceUnsupported)
                            balanceSwitch.setEnabled(false);
                        else {
                            if (balanceMode && nonSystemDefault) {
                                if (!("balance".equals(getCurrentGovernor())))
                                    new BalanceTask().execute();
                                else {
                                    balanceSwitch.setChecked(true);
                                    performanceSwitch.setEnabled(false);
                                    powerSaveSwitch.setEnabled(false);
                                }
                            }
                        }

                        if (powerSaveUnsupported)
                            powerSaveSwitch.setEnabled(false);
                        else {
                            if (powerSaveMode) {
                                if (!("powersave".equals(getCurrentGovernor())))
                                    new PowerSaveTask().execute();
                                else {
                                    powerSaveSwitch.setChecked(true);
                                    performanceSwitch.setEnabled(false);
                                    balanceSwitch.setEnabled(false);
                                }
                            }
                        }
                    } else {
                        statusText.setText(R.string.managed_by_lc);
                        if (performanceUnsupported)
                            performanceSwitch.setEnabled(false);
                        else {
                            performanceSwitch.setEnabled(false);
                            performanceSwitch.setText(R.string.not_available);
                        }

                        if (balanceUnsupported)
                            balanceSwitch.setEnabled(false);
                        else {
                            balanceSwitch.setEnabled(false);
                            balanceSwitch.setText(R.string.not_available);
                        }

                        if (powerSaveUnsupported)
                            powerSaveSwitch.setEnabled(false);
                        else {
                            powerSaveSwitch.setEnabled(false);
                            powerSaveSwitch.setText(R.string.not_available);
                        }
                    }
                }

                // Set after all setChecked calls above, so those programmatic changes do not reach
                // the listeners' task-starting code.
                initialized = true;
            }
        }

        @Override
        protected void onPreExecute() {
            // On API 26 and up an AlertDialog holding the progress_bar layout is shown; below that
            // a ProgressDialog is used. Both are non-cancelable so the user waits for the task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, dialogParent);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();

                TextView textView =  view.findViewById(R.id.textView);
                textView.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Writes the performance governor chosen by getPerformanceGovernor, or pins userspace to the
     * maximum frequency, then marks the setting as non-default.
     */
    private class PerformanceTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup dialogParent = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;
        @Override
        protected Void doInBackground(Void... params) {
            if (Shell.SU.available()) {

                if (getPerformanceGovernor().equals("performance")) {
                    // Each write first makes scaling_governor writable (755), echoes the governor
                    // name into it, then sets it read-only (444).
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if (getPerformanceGovernor().equals("userspace")) {
                    // Pin the userspace governor to the maximum frequency
                    List<String> text = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});

                    StringBuilder builder = new StringBuilder();

                    if (text != null)
                        for (String line : text)
                            builder.append(line);

                    // Integer.valueOf throws NumberFormatException if the shell returned nothing,
                    // since the builder then holds an empty string; then nothing is written.
                    try {
                        int freq = Integer.valueOf(builder.toString());

                        // Example: a maximum of 1800000 produces the command echo ""1800000 >
                        // ".../scaling_setspeed", which writes 1800000; the governor is switched
                        // to userspace before setspeed is written.
                        String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"","echo \"\"" + freq + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""};
                        Shell.SU.run(command);
                    } catch (NumberFormatException e) {
                        Log.e("error", "Failed to read CPU Max Frequency");
                    }
                }

                // Set whenever root is available, even if neither branch wrote anything; this lets
                // the receiver and InitTask re-apply the balance mode later.
                prefsEditor.putBoolean("NonSystemDefault", true);
                prefsEditor.apply();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismisses whichever dialog onPreExecute created; when the fragment is not visible
            // neither is dismissed here.
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, dialogParent);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();

                TextView textView =  view.findViewById(R.id.textView);
                textView.setText(R.string.switching_to_performance);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.switching_to_performance));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Writes whichever balance governor getBalanceGovernor reports, following its priority order,
     * then marks the setting as non-default.
     */
    private class BalanceTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup dialogParent = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;
        @Override
        protected Void doInBackground(Void... params) {
            if (Shell.SU.available()) {

                // getBalanceGovernor is re-evaluated for each comparison, so each test rereads the
                // governor list.
                if (getBalanceGovernor().equals("elementalx")) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if (getBalanceGovernor().equals("interactivex")) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if (getBalanceGovernor().equals("interactive")) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if (getBalanceGovernor().equals("ondemand")) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if(getBalanceGovernor().equals("ondemandx")) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                }

                // Persisted so onResume and InitTask can later re-apply the balance mode when
                // BalanceMode is also set.
                prefsEditor.putBoolean("NonSystemDefault", true);
                prefsEditor.apply();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, dialogParent);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();

                TextView textView =  view.findViewById(R.id.textView);
                textView.setText(R.string.switching_to_balance);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.switching_to_balance));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Writes powersave or conservative, or pins userspace to the minimum frequency, according to
     * getPowerSaveGovernor, then marks the setting as non-default.
     */
    private class PowerSaveTask extends AsyncTask<Void, Void, Void> {
            final ViewGroup dialogParent = null;
            private AlertDialog.Builder dialogBuilder = null;
            private AlertDialog dialog = null;
            private ProgressDialog progressDialog = null;
            @Override
            protected Void doInBackground(Void... params) {
            if (Shell.SU.available()) {

                // Same 755, echo, 444 sequence as in PerformanceTask, writing the governor chosen
                // by getPowerSaveGovernor.
                if (getPowerSaveGovernor().equals("powersave")) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if (getPowerSaveGovernor().equals("conservative")) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if (getPowerSaveGovernor().equals("userspace")) {
                    // Pin the userspace governor to the minimum frequency
                    List<String> text = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});

                    StringBuilder builder = new StringBuilder();

                    if (text != null)
                        for (String line : text)
                            builder.append(line);

                    // The minimum frequency read here is the value written to scaling_setspeed
                    // below; with none read, nothing is written.
                    try {
                        int freq = Integer.valueOf(builder.toString());

                        // Example: a minimum of 300000 makes the last command write 300000 to
                        // scaling_setspeed after the governor is switched to userspace.
                        String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"\"" + freq + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""};
                        Shell.SU.run(command);
                    } catch (NumberFormatException e) {
                        Log.e("error", "Failed to read CPU Minimum Frequency");
                    }
                }

                prefsEditor.putBoolean("NonSystemDefault", true);
                prefsEditor.apply();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, dialogParent);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();

                TextView textView =  view.findViewById(R.id.textView);
                textView.setText(R.string.switching_to_power_save);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.switching_to_power_save));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Reverting always writes the device's balance governor, not the governor that was active
     * before a mode was chosen, and then clears NonSystemDefault.
     */
    private class RevertTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup dialogParent = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;
        @Override
        protected Void doInBackground(Void... params) {
            if (Shell.SU.available()) {

                // The constant is compared first, so a null balance governor matches no branch and
                // nothing is written.
                if ("elementalx".equals(getBalanceGovernor())) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if ("interactivex".equals(getBalanceGovernor())) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if ("interactive".equals(getBalanceGovernor())) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if ("ondemand".equals(getBalanceGovernor())) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                } else if("ondemandx".equals(getBalanceGovernor())) {
                    String[] command = {"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""};
                    Shell.SU.run(command);
                }

                // Cleared so that a BalanceMode flag alone does not make InitTask or the battery
                // receiver reapply balance after a revert.
                prefsEditor.putBoolean("NonSystemDefault", false);
                prefsEditor.apply();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismisses the dialog created in onPreExecute when the fragment is still visible.
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Same dialog setup as the other tasks, showing the reverting message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, dialogParent);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();

                TextView textView =  view.findViewById(R.id.textView);
                textView.setText(R.string.reverting);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.reverting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }
}
