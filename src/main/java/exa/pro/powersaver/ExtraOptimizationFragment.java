/*
 * Presents a settings screen whose switches save battery-saving choices in the "GlobalPreferences"
 * store. While the master optimization switch is on, the switches also apply device changes picked
 * by battery charge: a silent ringer or airplane mode at 10 percent or less, and a normal ringer,
 * auto-rotate off or airplane mode off at 11 or more; NFC and airplane commands run through a root
 * shell. A ViewFlipper shows a basic set of switches, or, when su is available, its next child
 * with an extended set; LoadStateTask picks the set at creation and RestoreStateTask checks again
 * on every resume. A battery receiver, registered only between onResume and onPause, supplies
 * batteryPercent and isCharging to the listeners. The ready flag keeps listeners inert while saved
 * states are pushed into switches, and with AUTO_PILOT set, turning a switch off first goes
 * through a confirm dialog whose Yes clears that preference.
 */
package exa.pro.powersaver;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.chainfire.libsuperuser.Shell;
import exa.pro.ubs.r.R;

/**
 * Most switch listeners follow one pattern. They ignore the event unless ready is set. On check
 * they store the flag true, and act only when the matching optimization switch is already on and
 * the battery band fits. On uncheck they open the confirm dialog when autopilot is pending, or
 * else store false. CompoundButton calls its listener whenever setChecked changes the state, so
 * code that checks other switches while ready is true also runs those switches' listeners, with
 * all their side effects.
 */
public class ExtraOptimizationFragment extends Fragment {

    /**
     * The basic switches (ids switch1 to switch6) sit in the flipper's first child and are the
     * only controls when su is missing. The rest (switch01 to switch04 and switch001 to switch006)
     * sit in the next child and are used while isExtendedLayout is true. Each basic switch has an
     * extended twin that writes the same preference key, so both sets show one stored state.
     */
    Switch airplaneOnSwitch, airplaneOffSwitch, nfcOffSwitch, nfcOnSwitch, basicOptimizationSwitch,
            basicSilentSwitch, basicNormalSwitch, basicBluetoothOffSwitch, optimizationSwitch,
            basicBluetoothOnSwitch, basicScreenRotateSwitch, silentSwitch, normalSwitch;
    /**
     * Checking a screen-rotate switch turns auto-rotate off and stores TurnOffScreenAutoRotate.
     * Unchecking it turns auto-rotate back on, subject to the charging rule described at the
     * dialog.
     */
    Switch bluetoothOffSwitch, bluetoothOnSwitch, screenRotateSwitch;
    /**
     * Gate that every listener reads first. It stays false until LoadStateTask or RestoreStateTask
     * has pushed the saved states into the switches, and it is cleared again in onPause. As a
     * result, the setChecked calls that restore states neither store preferences nor change device
     * settings.
     */
    protected boolean ready = false;
    /**
     * Set true only in onCreateView, and only when AUTO_PILOT was stored true. While it is true,
     * unchecking a switch, or checking the NFC-on or Bluetooth-on switch, opens a confirm dialog
     * instead of acting. The Yes button of any dialog clears it, so later changes in the same view
     * act at once.
     */
    private boolean autoPilotPending = false;
    /**
     * Copies of the stored preferences, taken once in onCreateView. Later writes through
     * prefsEditor do not update them, so both state tasks restore the values as they were when the
     * view was made. isCharging is the exception and is refreshed by the battery receiver.
     * powerCharging and pcTurnOffScreenAutoRotate only steer how auto-rotate is turned back on.
     */
    boolean turnOnAirplaneMode, turnOffAirplaneMode, turnOnNfc, turnOffNfc, extraOptimization,
            silentMode, normalMode, turnOffBluetooth, turnOnBluetooth, turnOffScreenAutoRotate,
            autoPilot, powerCharging, pcTurnOffScreenAutoRotate, isCharging;
    /**
     * Static, so it outlives this fragment instance. LoadStateTask sets it true when su is found,
     * and RestoreStateTask switches it when root access appears or disappears. The dialogs' No
     * buttons read it to pick which twin switch to restore.
     */
    private static boolean isExtendedLayout = false;
    /**
     * Hand-off flags from RestoreStateTask's background root check to its UI step. restorePending
     * asks for a move back to the basic child, and extendedPending asks for a move to the extended
     * child.
     */
    private static boolean restorePending = false, extendedPending = false;
    AudioManager audioManager;
    NfcManager nfcManager;
    NfcAdapter nfcAdapter;
    /**
     * Raw values from the last ACTION_BATTERY_CHANGED intent. pluggedState is -1 when the plugged
     * extra is missing, and level and scale are 0 when their extras are missing.
     */
    int batteryLevel, pluggedState, batteryScale;
    /**
     * Charge as a percentage (level / scale * 100). It stays 0 until the first battery intent
     * arrives, which places it in the 10-or-less band. Listeners split the range at 10 and 11, so
     * a value such as 10.5 (level 21 of scale 200) falls in neither band and triggers neither the
     * low action nor the high action.
     */
    float batteryPercent;
    BluetoothAdapter bluetoothAdapter;
    SharedPreferences prefs;
    /**
     * A single editor, reused everywhere. Each apply() commits every put made since the previous
     * commit. That is why puts written without apply, such as the ExtraOptimization, SilentMode
     * and NormalMode puts in the optimization listeners, are still saved by the apply that follows
     * them.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * The first child holds the basic switches and the next child the extended ones. showNext and
     * showPrevious move between them, so exactly one move per layout change keeps the shown child
     * in step with isExtendedLayout.
     */
    ViewFlipper flipper;
    /**
     * The application context. It outlives the activity, and the battery receiver is registered on
     * it in onResume and removed from it in onPause, so both calls must use this same object.
     */
    Context appContext;

    /**
     * Writes Settings.System.ACCELEROMETER_ROTATION as 1 (auto-rotate on) or 0 (off). Writing
     * system settings needs the WRITE_SETTINGS grant, so on Android M and later the callers test
     * Settings.System.canWrite first and skip the call when it is false.
     */
    protected static void setAutoRotate(Context context, boolean enabled) {

        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);

    }

    /**
     * Reads AIRPLANE_MODE_ON and treats a missing value as 0 (off). At API 17 the setting moved
     * from Settings.System to Settings.Global, so the version test reads from the table the
     * platform uses. The root tasks below use the same split when they write the setting.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0
                : Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Confirm dialog for unchecking airplaneOnSwitch while autopilot is pending, built on the
     * shared auto_pilot_notify layout. Yes accepts the change, stores TurnOnAirplaneMode false and
     * turns the AUTO_PILOT preference off. No undoes the uncheck.
     */
    public void showAirplaneModeOnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        // Not cancelable, so the back key or a tap outside cannot leave the switch unchecked while
        // the preference still reads true. One of the two buttons must run.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Clearing the in-memory flag stops further dialogs in this view. Storing
                // AUTO_PILOT false keeps the next view from turning the flag on again in
                // onCreateView.
                autoPilotPending = false;
                // A put without apply. The apply on the next line commits both keys together.
                prefsEditor.putBoolean("TurnOnAirplaneMode", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // The switch was just unchecked, so this call changes its state and runs its
                // listener again with isChecked true. That stores TurnOnAirplaneMode true and, if
                // optimization is on and charge is 10 or less, starts AirplaneModeOnTask.
                airplaneOnSwitch.setChecked(true);
                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * The same confirm flow for airplaneOffSwitch. Yes stores TurnOffAirplaneMode false and turns
     * AUTO_PILOT off; No re-checks the switch.
     */
    public void showAirplaneModeOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                prefsEditor.putBoolean("TurnOffAirplaneMode", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Re-checking runs the listener's checked branch. It stores the flag true again
                // and, with optimization on and charge at 11 or more, starts AirplaneModeOffTask.
                airplaneOffSwitch.setChecked(true);
                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Confirm flow for unchecking nfcOffSwitch. Yes stores TurnOffNFC false and turns AUTO_PILOT
     * off; No re-checks the switch.
     */
    public void showNfcOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                prefsEditor.putBoolean("TurnOffNFC", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Re-checking re-enters the listener. With optimization on, it starts
                // NfcDisableTask at any charge level and stores TurnOffNFC true.
                nfcOffSwitch.setChecked(true);
                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Unlike the other dialogs, this one opens when nfcOnSwitch is checked, not unchecked. So Yes
     * performs the turn-on itself, and No reverts the switch to unchecked.
     */
    public void showNfcOnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                // Runs the root NFC command and stores TurnOnNFC true, the same work the listener
                // does when no autopilot is pending.
                new NfcEnableTask().execute();
                prefsEditor.putBoolean("TurnOnNFC", true);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Unchecking runs the listener's unchecked branch, which has no autopilot test. It
                // starts NfcDisableTask and stores TurnOnNFC false at once.
                nfcOnSwitch.setChecked(false);
                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Confirm flow for unchecking either optimization switch. Yes stores ExtraOptimization false
     * and turns AUTO_PILOT off; No re-checks whichever twin is on screen.
     */
    public void showOptimizationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                prefsEditor.putBoolean("ExtraOptimization", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // isExtendedLayout tells which child is visible, so only the switch the user just
                // unchecked is restored. Re-checking it reruns the whole optimization listener,
                // including the preset path if every sub-switch is off at that moment.
                if (isExtendedLayout) {
                    optimizationSwitch.setChecked(true);
                } else {
                    basicOptimizationSwitch.setChecked(true);
                }

                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Confirm flow for unchecking either silent-mode switch. Yes stores SilentMode false and turns
     * AUTO_PILOT off; the ringer is not changed.
     */
    public void showSilentModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                prefsEditor.putBoolean("SilentMode", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Re-checking reruns the listener. When optimization is on and charge is 10 or
                // less, it sets the ringer silent again.
                if (isExtendedLayout) {
                    silentSwitch.setChecked(true);
                } else {
                    basicSilentSwitch.setChecked(true);
                }

                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Confirm flow for unchecking either normal-mode switch. Yes stores NormalMode false and turns
     * AUTO_PILOT off without touching the ringer.
     */
    public void showNormalModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                prefsEditor.putBoolean("NormalMode", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Re-checking reruns the listener. When optimization is on and charge is 11 or
                // more, it sets the ringer to normal.
                if (isExtendedLayout) {
                    normalSwitch.setChecked(true);
                } else {
                    basicNormalSwitch.setChecked(true);
                }

                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Confirm flow for unchecking either Bluetooth-off switch. Yes stores TurnOffBluetooth false.
     * Neither listener for these switches calls the adapter, so only the preference changes.
     */
    public void showBluetoothOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                prefsEditor.putBoolean("TurnOffBluetooth", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Re-checking only writes TurnOffBluetooth true again through the listener.
                if (isExtendedLayout) {
                    bluetoothOffSwitch.setChecked(true);
                } else {
                    basicBluetoothOffSwitch.setChecked(true);
                }

                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Opens when a Bluetooth-on switch is checked while autopilot is pending. Yes turns the
     * adapter on and stores TurnOnBluetooth true; No reverts the switch to unchecked.
     */
    public void showBluetoothOnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                // Used for both layouts. Every switch that can open this dialog is disabled in
                // onCreateView when bluetoothAdapter is null, so a user can only reach this point
                // on a device with an adapter.
                bluetoothAdapter.enable();
                prefsEditor.putBoolean("TurnOnBluetooth", true);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                if (isExtendedLayout) {
                    // The extended switch's unchecked branch then disables the adapter and stores
                    // false. The basic switch's branch only stores false.
                    bluetoothOnSwitch.setChecked(false);
                } else {
                    basicBluetoothOnSwitch.setChecked(false);
                }

                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Confirm flow for unchecking either screen-rotate switch. Yes turns auto-rotate back on under
     * the charging rule and stores TurnOffScreenAutoRotate false; No re-checks the switch.
     */
    public void showScreenRotateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                autoPilotPending = false;
                // From Android M on, auto-rotate is written only when the WRITE_SETTINGS grant
                // exists. Without it, the preference below is still cleared but rotation is left
                // as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(appContext)) {
                        // Charging rule: rotation is restored unless PowerCharging is on, the
                        // device is on AC or USB power, and PCTurnOffScreenAutoRotate is set. For
                        // example, with all three true rotation stays off; unplugged with the same
                        // preferences, it is turned on.
                        if(powerCharging) {
                            if(isCharging) {
                                if(!pcTurnOffScreenAutoRotate) {
                                    setAutoRotate(appContext, true);
                                }
                            } else {
                                setAutoRotate(appContext, true);
                            }
                        } else {
                            setAutoRotate(appContext, true);
                        }
                    }
                } else {
                    if(powerCharging) {
                        if(isCharging) {
                            if(!pcTurnOffScreenAutoRotate) {
                                setAutoRotate(appContext, true);
                            }
                        } else {
                            setAutoRotate(appContext, true);
                        }
                    } else {
                        setAutoRotate(appContext, true);
                    }
                }
                // Cleared by a put that the apply on the next line commits together with
                // AUTO_PILOT.
                prefsEditor.putBoolean("TurnOffScreenAutoRotate", false);
                prefsEditor.putBoolean("AUTO_PILOT", false).apply();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Re-checking reruns the listener. When optimization is on and charge is 11 or
                // more, it turns auto-rotate off again.
                if (isExtendedLayout) {
                    screenRotateSwitch.setChecked(true);
                } else {
                    basicScreenRotateSwitch.setChecked(true);
                }

                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Inflates the flipper layout, gets the service handles, snapshots every preference into
     * fields and binds both switch sets. It then disables the NFC and Bluetooth switches for
     * hardware the device lacks, attaches all listeners, and finally starts LoadStateTask.
     * Listeners are attached before any switch is set, so the still-false ready flag is what stops
     * the restore from acting.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(R.string.extra_optimization);
        View view = inflater.inflate(R.layout.extra_optimization, container, false);
        appContext = getActivity().getApplicationContext();
        flipper = view.findViewById(R.id.viewFlipper);
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        nfcManager = (NfcManager) appContext.getSystemService(Context.NFC_SERVICE);
        // Null on devices without NFC. The check below disables the NFC switches in that case.
        nfcAdapter = nfcManager.getDefaultAdapter();
        // Null when the device has no Bluetooth adapter. Both layouts' Bluetooth switches are
        // disabled further down in that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        prefs = appContext.getSharedPreferences("GlobalPreferences",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // AUTO_PILOT is read only here, so whether unchecks are confirmed is decided once per view
        // creation.
        autoPilot = prefs.getBoolean("AUTO_PILOT", false);
        // These two only affect how auto-rotate is turned back on. Changes made to them elsewhere
        // are seen at the next view creation.
        powerCharging = prefs.getBoolean("PowerCharging", false);
        pcTurnOffScreenAutoRotate = prefs.getBoolean("PCTurnOffScreenAutoRotate", false);
        turnOnAirplaneMode = prefs.getBoolean("TurnOnAirplaneMode", false);
        turnOffAirplaneMode = prefs.getBoolean("TurnOffAirplaneMode", false);
        turnOffNfc = prefs.getBoolean("TurnOffNFC", false);
        turnOnNfc = prefs.getBoolean("TurnOnNFC", false);
        extraOptimization = prefs.getBoolean("ExtraOptimization", false);
        silentMode = prefs.getBoolean("SilentMode", false);
        normalMode = prefs.getBoolean("NormalMode", false);
        turnOffBluetooth = prefs.getBoolean("TurnOffBluetooth", false);
        turnOnBluetooth = prefs.getBoolean("TurnOnBluetooth", false);
        turnOffScreenAutoRotate = prefs.getBoolean("TurnOffScreenAutoRotate", false);
        // switch1 to switch6 form the basic set. switch01 to switch04 exist only in the extended
        // set, and switch001 to switch006 are the extended twins of the basic ones.
        basicOptimizationSwitch = view.findViewById(R.id.switch1);
        basicSilentSwitch = view.findViewById(R.id.switch2);
        basicNormalSwitch = view.findViewById(R.id.switch3);
        basicBluetoothOffSwitch = view.findViewById(R.id.switch4);
        basicBluetoothOnSwitch = view.findViewById(R.id.switch5);
        basicScreenRotateSwitch = view.findViewById(R.id.switch6);
        airplaneOnSwitch = view.findViewById(R.id.switch01);
        airplaneOffSwitch = view.findViewById(R.id.switch02);
        nfcOffSwitch = view.findViewById(R.id.switch03);
        nfcOnSwitch = view.findViewById(R.id.switch04);
        optimizationSwitch = view.findViewById(R.id.switch001);
        silentSwitch = view.findViewById(R.id.switch002);
        normalSwitch = view.findViewById(R.id.switch003);
        bluetoothOffSwitch = view.findViewById(R.id.switch004);
        bluetoothOnSwitch = view.findViewById(R.id.switch005);
        screenRotateSwitch = view.findViewById(R.id.switch006);
        // Without NFC, both NFC switches show the nfc_not_found text and are disabled. They exist
        // only in the extended set, so the basic set needs no change.
        if (nfcAdapter == null) {
            nfcOffSwitch.setText(R.string.nfc_not_found);
            nfcOnSwitch.setText(R.string.nfc_not_found);
            nfcOffSwitch.setEnabled(false);
            nfcOnSwitch.setEnabled(false);
        }
        // Both Bluetooth pairs are disabled, because both layouts offer them.
        if (bluetoothAdapter == null) {
            bluetoothOffSwitch.setText(R.string.bluetooth_not_found);
            bluetoothOnSwitch.setText(R.string.bluetooth_not_found);
            bluetoothOffSwitch.setEnabled(false);
            bluetoothOnSwitch.setEnabled(false);
            basicBluetoothOffSwitch.setText(R.string.bluetooth_not_found);
            basicBluetoothOnSwitch.setText(R.string.bluetooth_not_found);
            basicBluetoothOffSwitch.setEnabled(false);
            basicBluetoothOnSwitch.setEnabled(false);
        }
        // The only place that sets autoPilotPending true; only the dialogs' Yes buttons clear it.
        if (autoPilot) {
            autoPilotPending = true;
        }
        // Checking stores TurnOnAirplaneMode true. When optimization is on and charge is 10 or
        // less, it also runs AirplaneModeOnTask; at 11 or more, only the flag is saved.
        airplaneOnSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (ready) {
                            if (isChecked) {
                                if (optimizationSwitch.isChecked()) {
                                    // Example: at 8 percent with optimization on, the task starts.
                                    // It exits without a command when airplane mode already reads
                                    // on or su is missing.
                                    if (batteryPercent <= 10) {
                                        new AirplaneModeOnTask().execute();
                                    }
                                }
                                prefsEditor.putBoolean("TurnOnAirplaneMode",
                                        true).apply();
                            } else {
                                // Unchecking with autopilot pending defers both the preference
                                // write and the decision to the dialog.
                                if (autoPilotPending) {
                                    showAirplaneModeOnDialog();
                                } else {
                                    prefsEditor.putBoolean("TurnOnAirplaneMode",
                                            false).apply();
                                }
                            }
                        }
                    }

                });
        // Mirror of the airplane-on switch for the off direction. The task runs only at 11 percent
        // or more and only when optimization is on.
        airplaneOffSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (ready) {
                            if (isChecked) {
                                if (optimizationSwitch.isChecked()) {
                                    if (batteryPercent >= 11) {
                                        new AirplaneModeOffTask().execute();
                                    }
                                }
                                prefsEditor.putBoolean("TurnOffAirplaneMode",
                                        true).apply();
                            } else {
                                if (autoPilotPending) {
                                    showAirplaneModeOffDialog();
                                } else {
                                    prefsEditor.putBoolean("TurnOffAirplaneMode",
                                            false).apply();
                                }
                            }
                        }
                    }

                });
        // Checking stores TurnOffNFC true and, with optimization on, starts NfcDisableTask at any
        // charge level.
        nfcOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (optimizationSwitch.isChecked()) {
                            new NfcDisableTask().execute();
                        }
                        prefsEditor.putBoolean("TurnOffNFC", true).apply();
                    } else {
                        if (autoPilotPending) {
                            showNfcOffDialog();
                        } else {
                            prefsEditor.putBoolean("TurnOffNFC", false).apply();
                        }
                    }
                }
            }

        });
        // Checking does nothing while optimization is off, not even storing the flag. With
        // optimization on, it either asks first (autopilot pending) or runs NfcEnableTask and
        // stores true. Unchecking always runs NfcDisableTask and stores false, with no dialog.
        nfcOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (optimizationSwitch.isChecked()) {
                            if (autoPilotPending) {
                                showNfcOnDialog();
                            } else {
                                new NfcEnableTask().execute();
                                prefsEditor.putBoolean("TurnOnNFC", true)
                                        .apply();
                            }
                        }
                    } else {
                        new NfcDisableTask().execute();
                        prefsEditor.putBoolean("TurnOnNFC", false).apply();
                    }
                }
            }

        });
        // Master switch of the extended set. Checking it with every sub-switch off applies and
        // stores a full preset; with at least one sub-switch on, it applies only the checked ones
        // for the current charge band. Unchecking asks first (autopilot pending) or stores
        // ExtraOptimization false; no device setting is reverted here.
        optimizationSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (ready) {
                            if (isChecked) {
                                // On M and later, nothing at all happens without the
                                // WRITE_SETTINGS grant. No setting changes and no preference is
                                // stored, though the switch stays checked.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Settings.System.canWrite(appContext)) {
                                        // All nine sub-switches off means nothing has been chosen
                                        // yet, so the preset path turns most of them on.
                                        if (!airplaneOnSwitch.isChecked()
                                                && !airplaneOffSwitch.isChecked()
                                                && !nfcOffSwitch.isChecked()
                                                && !nfcOnSwitch.isChecked()
                                                && !silentSwitch.isChecked()
                                                && !normalSwitch.isChecked()
                                                && !bluetoothOffSwitch
                                                .isChecked()
                                                && !bluetoothOnSwitch
                                                .isChecked()
                                                && !screenRotateSwitch
                                                .isChecked()) {
                                            // The root-only part of the preset.
                                            // AirplaneModeToggleTask sets airplane mode from the
                                            // charge band: on at 10 or less, off at 11 or more.
                                            if (Shell.SU.available()) {
                                                new AirplaneModeToggleTask()
                                                        .execute();
                                                // The NFC part of the preset is skipped when there
                                                // is no adapter, matching the disabled NFC switches.
                                                if (nfcAdapter != null) {
                                                    nfcOffSwitch.setChecked(true);
                                                    prefsEditor
                                                            .putBoolean(
                                                                    "TurnOffNFC",
                                                                    true)
                                                            .apply();
                                                }
                                                // Because ready is true and optimization already
                                                // reads as checked, these calls also run the
                                                // airplane listeners. At 10 percent or less,
                                                // AirplaneModeOnTask starts beside the toggle task;
                                                // at 11 or more, AirplaneModeOffTask does. Each of
                                                // those tasks reads the current mode before writing.
                                                airplaneOnSwitch
                                                        .setChecked(true);
                                                airplaneOffSwitch
                                                        .setChecked(true);
                                                prefsEditor
                                                        .putBoolean(
                                                                "TurnOnAirplaneMode",
                                                                true)
                                                        .apply();
                                                prefsEditor
                                                        .putBoolean(
                                                                "TurnOffAirplaneMode",
                                                                true)
                                                        .apply();
                                            }
                                            // Reading the mode first skips the write when the
                                            // ringer is already in the target mode.
                                            if (batteryPercent <= 10) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                    // setRingerMode can throw SecurityException when the
                                                    // platform withholds ringer changes from the app.
                                                    // The exception is logged and the rest of the preset
                                                    // still runs.
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            } else if (batteryPercent >= 11) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            }
                                            // In the preset, auto-rotate is turned off at any
                                            // charge. The screen-rotate listener on its own turns
                                            // it off only at 11 or more.
                                            setAutoRotate(appContext, false);
                                            // The Bluetooth-off switch's listener only stores its
                                            // flag, so the preset records TurnOffBluetooth without
                                            // calling the adapter.
                                            if (bluetoothAdapter != null) {
                                                bluetoothOffSwitch
                                                        .setChecked(true);
                                                prefsEditor
                                                        .putBoolean(
                                                                "TurnOffBluetooth",
                                                                true)
                                                        .apply();
                                            }
                                            // These calls run the silent, normal and screen-rotate
                                            // listeners. Those store their own flags and may
                                            // repeat the ringer or rotation write for the current
                                            // band, and the puts below store the same keys again.
                                            // The NFC-on and Bluetooth-on switches are left off.
                                            silentSwitch.setChecked(true);
                                            normalSwitch.setChecked(true);
                                            screenRotateSwitch.setChecked(true);
                                            // The three puts without apply are committed by the
                                            // apply at the end of this chain.
                                            prefsEditor.putBoolean(
                                                    "ExtraOptimization", true);
                                            prefsEditor.putBoolean(
                                                    "SilentMode", true);
                                            prefsEditor.putBoolean(
                                                    "NormalMode", true);
                                            prefsEditor.putBoolean(
                                                    "TurnOffScreenAutoRotate", true)
                                                    .apply();
                                        } else {
                                            if (airplaneOnSwitch.isChecked()) {
                                                if (batteryPercent <= 10) {
                                                    new AirplaneModeOnTask()
                                                            .execute();
                                                }
                                            }
                                            if (airplaneOffSwitch.isChecked()) {
                                                if (batteryPercent >= 11) {
                                                    new AirplaneModeOffTask()
                                                            .execute();
                                                }
                                            }
                                            // Each action below depends only on its switch being
                                            // checked and, where a test is shown, on the band;
                                            // unchecked choices are skipped.
                                            if (nfcOnSwitch.isChecked()) {
                                                new NfcEnableTask().execute();
                                            }
                                            // Silent applies only at 10 percent or less and normal
                                            // only at 11 or more. With both checked, exactly one
                                            // acts, except for a value between 10 and 11, where
                                            // neither does.
                                            if (silentSwitch.isChecked()) {
                                                if (batteryPercent <= 10) {
                                                    if (audioManager
                                                            .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                        try {

                                                            audioManager
                                                                    .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                        } catch (SecurityException e) {

                                                            Log.e("error",
                                                                    "Device not allow us to change volume settings");

                                                        }
                                                    }
                                                }
                                            }
                                            if (normalSwitch.isChecked()) {
                                                if (batteryPercent >= 11) {
                                                    if (audioManager
                                                            .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                        try {

                                                            audioManager
                                                                    .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                        } catch (SecurityException e) {

                                                            Log.e("error",
                                                                    "Device not allow us to change volume settings");

                                                        }
                                                    }
                                                }
                                            }
                                            // With an adapter present, Bluetooth is enabled at any
                                            // charge when the Bluetooth-on switch is checked. The
                                            // Bluetooth-off choice is not applied in this path.
                                            if (bluetoothOnSwitch.isChecked()) {
                                                if (bluetoothAdapter != null) {
                                                    bluetoothAdapter.enable();
                                                }
                                            }
                                            // Auto-rotate is turned off here at any charge when
                                            // the screen-rotate choice is checked.
                                            if (screenRotateSwitch.isChecked()) {
                                                setAutoRotate(appContext, false);
                                            }
                                            prefsEditor.putBoolean(
                                                    "ExtraOptimization", true)
                                                    .apply();
                                        }
                                    }
                                } else {
                                    // Before M there is no grant check. Otherwise the same two
                                    // paths as the branch above follow: the preset, or applying
                                    // the chosen switches.
                                    if (!airplaneOnSwitch.isChecked()
                                            && !airplaneOffSwitch.isChecked()
                                            && !nfcOffSwitch.isChecked()
                                            && !nfcOnSwitch.isChecked()
                                            && !silentSwitch.isChecked()
                                            && !normalSwitch.isChecked()
                                            && !bluetoothOffSwitch
                                            .isChecked()
                                            && !bluetoothOnSwitch.isChecked()
                                            && !screenRotateSwitch
                                            .isChecked()) {
                                        if (Shell.SU.available()) {
                                            new AirplaneModeToggleTask()
                                                    .execute();
                                            if (nfcAdapter != null) {
                                                nfcOffSwitch.setChecked(true);
                                                prefsEditor.putBoolean(
                                                        "TurnOffNFC", true)
                                                        .apply();
                                            }
                                            airplaneOnSwitch.setChecked(true);
                                            airplaneOffSwitch.setChecked(true);
                                            prefsEditor.putBoolean(
                                                    "TurnOnAirplaneMode", true)
                                                    .apply();
                                            prefsEditor.putBoolean(
                                                    "TurnOffAirplaneMode", true)
                                                    .apply();
                                        }
                                        if (batteryPercent <= 10) {
                                            if (audioManager
                                                    .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                try {

                                                    audioManager
                                                            .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                } catch (SecurityException e) {

                                                    Log.e("error",
                                                            "Device not allow us to change volume settings");

                                                }
                                            }
                                        } else if (batteryPercent >= 11) {
                                            if (audioManager
                                                    .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                try {

                                                    audioManager
                                                            .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                } catch (SecurityException e) {

                                                    Log.e("error",
                                                            "Device not allow us to change volume settings");

                                                }
                                            }
                                        }
                                        setAutoRotate(appContext, false);
                                        if (bluetoothAdapter != null) {
                                            bluetoothOffSwitch.setChecked(true);
                                            prefsEditor.putBoolean(
                                                    "TurnOffBluetooth", true)
                                                    .apply();
                                        }
                                        silentSwitch.setChecked(true);
                                        normalSwitch.setChecked(true);
                                        screenRotateSwitch.setChecked(true);
                                        prefsEditor.putBoolean(
                                                "ExtraOptimization", true);
                                        prefsEditor.putBoolean(
                                                "SilentMode", true);
                                        prefsEditor.putBoolean(
                                                "NormalMode", true);
                                        prefsEditor.putBoolean(
                                                "TurnOffScreenAutoRotate", true)
                                                .apply();
                                    } else {
                                        if (airplaneOnSwitch
                                                .isChecked()) {
                                            if (batteryPercent <= 10) {
                                                new AirplaneModeOnTask()
                                                        .execute();
                                            }
                                        }
                                        if (airplaneOffSwitch
                                                .isChecked()) {
                                            if (batteryPercent >= 11) {
                                                new AirplaneModeOffTask()
                                                        .execute();
                                            }
                                        }
                                        if (nfcOnSwitch.isChecked()) {
                                            new NfcEnableTask().execute();
                                        }
                                        if (silentSwitch.isChecked()) {
                                            if (batteryPercent <= 10) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            }
                                        }
                                        if (normalSwitch.isChecked()) {
                                            if (batteryPercent >= 11) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            }
                                        }
                                        if (bluetoothOnSwitch.isChecked()) {
                                            if (bluetoothAdapter != null) {
                                                bluetoothAdapter.enable();
                                            }
                                        }
                                        if (screenRotateSwitch.isChecked()) {
                                            setAutoRotate(appContext, false);
                                        }
                                        prefsEditor
                                                .putBoolean("ExtraOptimization",
                                                        true).apply();
                                    }
                                    prefsEditor.putBoolean("ExtraOptimization",
                                            true).apply();
                                }
                            } else {
                                // Unchecking never reverts a device setting. It only records the
                                // choice, after a confirm dialog when autopilot is pending.
                                if (autoPilotPending) {
                                    showOptimizationDialog();
                                } else {
                                    prefsEditor.putBoolean("ExtraOptimization",
                                            false).apply();
                                }
                            }
                        }
                    }

                });
        // Silent-mode listener. On check, with optimization on and charge at 10 or less, it sets
        // the ringer silent, and it stores SilentMode true. On M and later, the whole checked
        // branch, including the store, needs the WRITE_SETTINGS grant.
        silentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                if (optimizationSwitch.isChecked()) {
                                    if (batteryPercent <= 10) {
                                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                            try {

                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                            } catch (SecurityException e) {

                                                Log.e("error",
                                                        "Device not allow us to change volume settings");

                                            }
                                        }
                                    }
                                }
                                prefsEditor
                                        .putBoolean("SilentMode", true);
                                prefsEditor.apply();
                            }
                        } else {
                            if ((optimizationSwitch.isChecked())) {
                                if (batteryPercent <= 10) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                        try {

                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                        } catch (SecurityException e) {

                                            Log.e("error",
                                                    "Device not allow us to change volume settings");

                                        }
                                    }
                                }
                            }
                            prefsEditor
                                    .putBoolean("SilentMode", true);
                            prefsEditor.apply();
                        }
                    } else {
                        // Unchecking leaves the ringer as it is; only the preference changes.
                        if (autoPilotPending) {
                            showSilentModeDialog();
                        } else {
                            prefsEditor.putBoolean("SilentMode",
                                    false);
                            prefsEditor.apply();
                        }
                    }
                }

            }

        });
        // Normal-mode listener, the mirror of the silent one: RINGER_MODE_NORMAL is set only at 11
        // percent or more with optimization on. On M and later, the store also needs the grant.
        normalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                if (optimizationSwitch.isChecked()) {
                                    if (batteryPercent >= 11) {
                                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                            try {

                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                            } catch (SecurityException e) {

                                                Log.e("error",
                                                        "Device not allow us to change volume settings");

                                            }
                                        }
                                    }
                                }
                                prefsEditor
                                        .putBoolean("NormalMode", true);
                                prefsEditor.apply();
                            }
                        } else {
                            if ((optimizationSwitch.isChecked())) {
                                if (batteryPercent >= 11) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                        try {

                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                        } catch (SecurityException e) {

                                            Log.e("error",
                                                    "Device not allow us to change volume settings");

                                        }
                                    }
                                }
                            }
                            prefsEditor
                                    .putBoolean("NormalMode", true);
                            prefsEditor.apply();
                        }
                    } else {
                        // As with silent mode, unchecking does not touch the ringer.
                        if (autoPilotPending) {
                            showNormalModeDialog();
                        } else {
                            prefsEditor.putBoolean("NormalMode",
                                    false);
                            prefsEditor.apply();
                        }
                    }
                }

            }

        });
        // Only records TurnOffBluetooth; this switch never calls the adapter.
        bluetoothOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        prefsEditor
                                .putBoolean("TurnOffBluetooth", true)
                                .apply();
                    } else {
                        if (autoPilotPending) {
                            showBluetoothOffDialog();
                        } else {
                            prefsEditor.putBoolean("TurnOffBluetooth",
                                    false).apply();
                        }
                    }
                }
            }

        });
        // Acts on the adapter directly, at any charge and whether optimization is on or off.
        // Checking enables it (after a dialog when autopilot is pending); unchecking disables it
        // with no dialog. The switch is disabled when bluetoothAdapter is null, which keeps user
        // input from reaching these calls on a device without an adapter.
        bluetoothOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (autoPilotPending) {
                            showBluetoothOnDialog();
                        } else {
                            bluetoothAdapter.enable();
                            prefsEditor.putBoolean("TurnOnBluetooth",
                                    true).apply();
                        }
                    } else {
                        bluetoothAdapter.disable();
                        prefsEditor.putBoolean("TurnOnBluetooth", false)
                                .apply();
                    }
                }
            }

        });
        // Screen-rotate listener. Checking stores TurnOffScreenAutoRotate and, with optimization
        // on and charge at 11 or more, turns rotation off. Unchecking turns rotation back on under
        // the charging rule, after a dialog when autopilot is pending.
        screenRotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                if (optimizationSwitch.isChecked()) {
                                    // Example: at 15 percent, rotation goes off at once; at 7
                                    // percent, only the preference is stored.
                                    if (batteryPercent >= 11) {
                                        setAutoRotate(appContext, false);
                                    }
                                }
                                prefsEditor
                                        .putBoolean("TurnOffScreenAutoRotate", true);
                                prefsEditor.apply();
                            }
                        } else {
                            if ((optimizationSwitch.isChecked())) {
                                if (batteryPercent >= 11) {
                                    setAutoRotate(appContext, false);
                                }
                            }
                            prefsEditor
                                    .putBoolean("TurnOffScreenAutoRotate", true);
                            prefsEditor.apply();
                        }
                    } else {
                        if (autoPilotPending) {
                            showScreenRotateDialog();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.System.canWrite(appContext)) {
                                    // Same charging rule as the dialog: rotation stays off only
                                    // when PowerCharging is on, the device is on AC or USB power,
                                    // and PCTurnOffScreenAutoRotate is set. Every other case turns
                                    // it on.
                                    if(powerCharging) {
                                        if(isCharging) {
                                            if(!pcTurnOffScreenAutoRotate) {
                                                setAutoRotate(appContext, true);
                                            }
                                        } else {
                                            setAutoRotate(appContext, true);
                                        }
                                    } else {
                                        setAutoRotate(appContext, true);
                                    }
                                }
                            } else {
                                if(powerCharging) {
                                    if(isCharging) {
                                        if(!pcTurnOffScreenAutoRotate) {
                                            setAutoRotate(appContext, true);
                                        }
                                    } else {
                                        setAutoRotate(appContext, true);
                                    }
                                } else {
                                    setAutoRotate(appContext, true);
                                }
                            }
                            prefsEditor.putBoolean("TurnOffScreenAutoRotate",
                                    false);
                            prefsEditor.apply();
                        }
                    }
                }

            }

        });
        // Master switch of the basic set, used when root is absent. It has the same two paths as
        // the extended master but covers five sub-switches, with no airplane, NFC or Bluetooth-on
        // steps.
        basicOptimizationSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (ready) {
                            if (isChecked) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Settings.System.canWrite(appContext)) {
                                        // All five basic sub-switches off counts as a fresh enable
                                        // and takes the preset path.
                                        if (!basicSilentSwitch.isChecked()
                                                && !basicNormalSwitch
                                                .isChecked()
                                                && !basicBluetoothOffSwitch
                                                .isChecked()
                                                && !basicBluetoothOnSwitch
                                                .isChecked()
                                                && !basicScreenRotateSwitch
                                                .isChecked()) {
                                            // Same band choice as the extended preset: silent at
                                            // 10 or less, normal at 11 or more, and no ringer
                                            // change in between.
                                            if (batteryPercent <= 10) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            } else if (batteryPercent >= 11) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            }
                                            // Rotation is turned off at any charge, and
                                            // TurnOffBluetooth is recorded only when an adapter
                                            // exists.
                                            setAutoRotate(appContext, false);
                                            if (bluetoothAdapter != null) {
                                                basicBluetoothOffSwitch
                                                        .setChecked(true);
                                                prefsEditor
                                                        .putBoolean(
                                                                "TurnOffBluetooth",
                                                                true)
                                                        .apply();
                                            }
                                            // These calls run the basic listeners while ready is
                                            // true. The listeners store their flags and may repeat
                                            // the ringer or rotation write for the current band.
                                            basicSilentSwitch.setChecked(true);
                                            basicNormalSwitch.setChecked(true);
                                            basicScreenRotateSwitch
                                                    .setChecked(true);
                                            prefsEditor.putBoolean(
                                                    "ExtraOptimization", true);
                                            prefsEditor.putBoolean(
                                                    "SilentMode", true);
                                            prefsEditor.putBoolean(
                                                    "NormalMode", true);
                                            prefsEditor.putBoolean(
                                                    "TurnOffScreenAutoRotate", true)
                                                    .apply();
                                        } else {
                                            // At least one basic sub-switch is already on, so only
                                            // the checked choices are applied for the current
                                            // band.
                                            if (basicSilentSwitch.isChecked()) {
                                                if (batteryPercent <= 10) {
                                                    if (audioManager
                                                            .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                        try {

                                                            audioManager
                                                                    .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                        } catch (SecurityException e) {

                                                            Log.e("error",
                                                                    "Device not allow us to change volume settings");

                                                        }
                                                    }
                                                }
                                            }
                                            if (basicNormalSwitch.isChecked()) {
                                                if (batteryPercent >= 11) {
                                                    if (audioManager
                                                            .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                        try {

                                                            audioManager
                                                                    .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                        } catch (SecurityException e) {

                                                            Log.e("error",
                                                                    "Device not allow us to change volume settings");

                                                        }
                                                    }
                                                }
                                            }
                                            // Auto-rotate is turned off here at any charge when
                                            // the basic screen-rotate switch is checked.
                                            if (basicScreenRotateSwitch
                                                    .isChecked()) {
                                                setAutoRotate(appContext, false);
                                            }
                                            prefsEditor
                                                    .putBoolean("ExtraOptimization",
                                                            true).apply();
                                        }
                                    }
                                } else {
                                    // The pre-M path, identical to the branch above apart from the
                                    // missing grant check.
                                    if (!basicSilentSwitch.isChecked()
                                            && !basicNormalSwitch.isChecked()
                                            && !basicBluetoothOffSwitch
                                            .isChecked()
                                            && !basicBluetoothOnSwitch
                                            .isChecked()
                                            && !basicScreenRotateSwitch
                                            .isChecked()) {
                                        if (batteryPercent <= 10) {
                                            if (audioManager
                                                    .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                try {

                                                    audioManager
                                                            .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                } catch (SecurityException e) {

                                                    Log.e("error",
                                                            "Device not allow us to change volume settings");

                                                }
                                            }
                                        } else if (batteryPercent >= 11) {
                                            if (audioManager
                                                    .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                try {

                                                    audioManager
                                                            .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                } catch (SecurityException e) {

                                                    Log.e("error",
                                                            "Device not allow us to change volume settings");

                                                }
                                            }
                                        }
                                        // The preset turns rotation off at any charge, and the
                                        // listener calls below store the matching flags.
                                        setAutoRotate(appContext, false);
                                        if (bluetoothAdapter != null) {
                                            basicBluetoothOffSwitch
                                                    .setChecked(true);
                                            prefsEditor.putBoolean(
                                                    "TurnOffBluetooth", true)
                                                    .apply();
                                        }
                                        basicSilentSwitch.setChecked(true);
                                        basicNormalSwitch.setChecked(true);
                                        basicScreenRotateSwitch.setChecked(true);
                                        prefsEditor.putBoolean(
                                                "ExtraOptimization", true);
                                        prefsEditor.putBoolean(
                                                "SilentMode", true);
                                        prefsEditor.putBoolean(
                                                "NormalMode", true);
                                        prefsEditor.putBoolean(
                                                "TurnOffScreenAutoRotate", true)
                                                .apply();
                                    } else {
                                        // Silent acts only at 10 percent or less, and normal only
                                        // at 11 or more.
                                        if (basicSilentSwitch
                                                .isChecked()) {
                                            if (batteryPercent <= 10) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            }
                                        }
                                        if (basicNormalSwitch
                                                .isChecked()) {
                                            if (batteryPercent >= 11) {
                                                if (audioManager
                                                        .getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                                    try {

                                                        audioManager
                                                                .setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                                    } catch (SecurityException e) {

                                                        Log.e("error",
                                                                "Device not allow us to change volume settings");

                                                    }
                                                }
                                            }
                                        }
                                        // Auto-rotate is turned off at any charge when the basic
                                        // screen-rotate switch is checked.
                                        if (basicScreenRotateSwitch.isChecked()) {
                                            setAutoRotate(appContext, false);
                                        }
                                        prefsEditor
                                                .putBoolean("ExtraOptimization",
                                                        true).apply();
                                    }
                                    prefsEditor.putBoolean("ExtraOptimization",
                                            true).apply();
                                }
                            } else {
                                // As in the extended set, unchecking records the choice only,
                                // after a dialog when autopilot is pending.
                                if (autoPilotPending) {
                                    showOptimizationDialog();
                                } else {
                                    prefsEditor.putBoolean("ExtraOptimization",
                                            false).apply();
                                }
                            }
                        }
                    }

                });
        // Basic twin of the silent listener. It tests basicOptimizationSwitch instead of the
        // extended master and writes the same SilentMode key.
        basicSilentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                if (basicOptimizationSwitch.isChecked()) {
                                    if (batteryPercent <= 10) {
                                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                            try {

                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                            } catch (SecurityException e) {

                                                Log.e("error",
                                                        "Device not allow us to change volume settings");

                                            }
                                        }
                                    }
                                }
                                prefsEditor
                                        .putBoolean("SilentMode", true);
                                prefsEditor.apply();
                            }
                        } else {
                            if ((basicOptimizationSwitch.isChecked())) {
                                if (batteryPercent <= 10) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                        try {

                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                                        } catch (SecurityException e) {

                                            Log.e("error",
                                                    "Device not allow us to change volume settings");

                                        }
                                    }
                                }
                            }
                            prefsEditor
                                    .putBoolean("SilentMode", true);
                            prefsEditor.apply();
                        }
                    } else {
                        // Unchecking leaves the ringer unchanged and shares the silent-mode dialog
                        // with the extended twin.
                        if (autoPilotPending) {
                            showSilentModeDialog();
                        } else {
                            prefsEditor.putBoolean("SilentMode",
                                    false);
                            prefsEditor.apply();
                        }
                    }
                }

            }

        });
        // Basic twin of the normal listener: RINGER_MODE_NORMAL at 11 percent or more while basic
        // optimization is on, and the same NormalMode key.
        basicNormalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (ready) {
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                if (basicOptimizationSwitch.isChecked()) {
                                    if (batteryPercent >= 11) {
                                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                            try {

                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                            } catch (SecurityException e) {

                                                Log.e("error",
                                                        "Device not allow us to change volume settings");

                                            }
                                        }
                                    }
                                }
                                prefsEditor
                                        .putBoolean("NormalMode", true);
                                prefsEditor.apply();
                            }
                        } else {
                            if ((basicOptimizationSwitch.isChecked())) {
                                if (batteryPercent >= 11) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                        try {

                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                                        } catch (SecurityException e) {

                                            Log.e("error",
                                                    "Device not allow us to change volume settings");

                                        }
                                    }
                                }
                            }
                            prefsEditor
                                    .putBoolean("NormalMode", true);
                            prefsEditor.apply();
                        }
                    } else {
                        // Unchecking shares the normal-mode dialog, whose No re-checks this switch
                        // when the basic layout is shown.
                        if (autoPilotPending) {
                            showNormalModeDialog();
                        } else {
                            prefsEditor.putBoolean("NormalMode",
                                    false);
                            prefsEditor.apply();
                        }
                    }
                }

            }

        });
        // Only records TurnOffBluetooth, like its extended twin.
        basicBluetoothOffSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (ready) {
                            if (isChecked) {
                                prefsEditor.putBoolean(
                                        "TurnOffBluetooth", true).apply();
                            } else {
                                if (autoPilotPending) {
                                    showBluetoothOffDialog();
                                } else {
                                    prefsEditor.putBoolean(
                                            "TurnOffBluetooth", false).apply();
                                }
                            }
                        }
                    }

                });
        // Unlike its extended twin, this switch only stores TurnOnBluetooth. The adapter is
        // enabled from here only through the dialog's Yes, and unchecking does not disable it.
        basicBluetoothOnSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (ready) {
                            if (isChecked) {
                                if (autoPilotPending) {
                                    showBluetoothOnDialog();
                                } else {
                                    prefsEditor.putBoolean(
                                            "TurnOnBluetooth", true).apply();
                                }
                            } else {
                                prefsEditor
                                        .putBoolean("TurnOnBluetooth", false)
                                        .apply();
                            }
                        }
                    }

                });
        // Basic twin of the screen-rotate listener. It tests basicOptimizationSwitch and turns
        // rotation off only at 11 percent or more.
        basicScreenRotateSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (ready) {
                            if (isChecked) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Settings.System.canWrite(appContext)) {
                                        if (basicOptimizationSwitch.isChecked()) {
                                            if (batteryPercent >= 11) {
                                                setAutoRotate(appContext, false);
                                            }
                                        }
                                        prefsEditor
                                                .putBoolean("TurnOffScreenAutoRotate", true);
                                        prefsEditor.apply();
                                    }
                                } else {
                                    if ((basicOptimizationSwitch.isChecked())) {
                                        if (batteryPercent >= 11) {
                                            setAutoRotate(appContext, false);
                                        }
                                    }
                                    prefsEditor
                                            .putBoolean("TurnOffScreenAutoRotate", true);
                                    prefsEditor.apply();
                                }
                            } else {
                                // Unchecking restores rotation under the same charging rule as the
                                // extended switch and the dialog.
                                if (autoPilotPending) {
                                    showScreenRotateDialog();
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (Settings.System
                                                .canWrite(appContext)) {
                                            if(powerCharging) {
                                                if(isCharging) {
                                                    if(!pcTurnOffScreenAutoRotate) {
                                                        setAutoRotate(appContext, true);
                                                    }
                                                } else {
                                                    setAutoRotate(appContext, true);
                                                }
                                            } else {
                                                setAutoRotate(appContext, true);
                                            }
                                        }
                                    } else {
                                        if(powerCharging) {
                                            if(isCharging) {
                                                if(!pcTurnOffScreenAutoRotate) {
                                                    setAutoRotate(appContext, true);
                                                }
                                            } else {
                                                setAutoRotate(appContext, true);
                                            }
                                        } else {
                                            setAutoRotate(appContext, true);
                                        }
                                    }
                                    prefsEditor.putBoolean("TurnOffScreenAutoRotate",
                                            false);
                                    prefsEditor.apply();
                                }
                            }
                        }
                    }

                });
        // Check root access and show the matching set of switches
        new LoadStateTask().execute();
        // Switches are still unset here; LoadStateTask fills them and sets ready once its root
        // check returns.
        return view;
    }

    /**
     * Unregistering stops battery updates, so batteryPercent and isCharging keep their last values
     * until resume. Clearing ready makes any switch change made before RestoreStateTask finishes
     * inert.
     */
    @Override
    public void onPause() {
        super.onPause();
        appContext.unregisterReceiver(batteryReceiver);
        ready = false;
    }

    /**
     * Registering for the sticky ACTION_BATTERY_CHANGED broadcast delivers the current battery
     * state to the receiver. RestoreStateTask then checks root again and sets ready. On the first
     * show it is queued after LoadStateTask, and AsyncTask.execute runs tasks one at a time in
     * submission order.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext.registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        new RestoreStateTask().execute();
    }

    /**
     * Shows a non-cancelable loading dialog and checks for su on a background thread. It then
     * dismisses the dialog, moves the flipper to the extended child when root was found, pushes
     * the snapshot flags into the visible switch set, and sets ready.
     */
    private class LoadStateTask extends AsyncTask<Void, Void, Void> {

        /**
         * A null parent for inflate, so the progress layout is built without a container and
         * attached through setView.
         */
        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // On Android O and later, an AlertDialog holds the progress_bar layout, because
            // ProgressDialog is deprecated at that level; older versions use ProgressDialog. The
            // dismiss step tests the same version, so it closes whichever field was filled here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView message = view.findViewById(R.id.textView);
                message.setText(R.string.loading);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        /**
         * Runs through doInBackground, off the UI thread, because su detection may block. It only
         * ever sets the flag true; a missing su leaves the static value as it was.
         */
        protected Void runRootCheck(Void... params) {
            if (Shell.SU.available()) {
                isExtendedLayout = true;
            }
            return null;
        }

        protected void applyLoadedState(Void state) {
            // Returns at once when the fragment is not visible, leaving the dialog and ready as
            // they are.
            if (!isVisible()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
            if (isExtendedLayout) {
                // One move forward reaches the extended child; without root, the basic child stays
                // shown.
                flipper.showNext();
                // ready is still false, so these restores store nothing and run no device action.
                airplaneOnSwitch.setChecked(turnOnAirplaneMode);
                airplaneOffSwitch.setChecked(turnOffAirplaneMode);
                nfcOffSwitch.setChecked(turnOffNfc);
                nfcOnSwitch.setChecked(turnOnNfc);
                optimizationSwitch.setChecked(extraOptimization);
                silentSwitch.setChecked(silentMode);
                normalSwitch.setChecked(normalMode);
                bluetoothOffSwitch.setChecked(turnOffBluetooth);
                bluetoothOnSwitch.setChecked(turnOnBluetooth);
                screenRotateSwitch.setChecked(turnOffScreenAutoRotate);
                // Set last, so listeners act only on changes made after the restore.
                ready = true;
            } else {
                basicOptimizationSwitch.setChecked(extraOptimization);
                basicSilentSwitch.setChecked(silentMode);
                basicNormalSwitch.setChecked(normalMode);
                basicBluetoothOffSwitch.setChecked(turnOffBluetooth);
                basicBluetoothOnSwitch.setChecked(turnOnBluetooth);
                basicScreenRotateSwitch.setChecked(turnOffScreenAutoRotate);
                ready = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runRootCheck(params);
        }

        @Override
        protected void onPostExecute(Void state) {
            applyLoadedState(state);
        }

    }

    /**
     * Runs on every resume. It checks su again in the background, then on the UI thread moves the
     * flipper to whichever set matches current root access, refills that set from the snapshot
     * flags, and sets ready.
     */
    private class RestoreStateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Example: with the extended layout shown and su now missing, it sets restorePending; with
         * the basic layout shown and su now present, it sets extendedPending. When root access
         * matches the layout, neither is set.
         */
        protected Void checkRootState(Void... params) {
            if (!Shell.SU.available()) {
                if (isExtendedLayout) {
                    restorePending = true;
                }
            } else{
                if (!isExtendedLayout) {
                    extendedPending = true;
                }
            }
            return null;
        }

        protected void restoreUiState(Void state) {
            // When the fragment is not visible, the method returns before ready is set, so
            // listeners stay inert until a later restore.
            if (!isVisible()) return;
            if (restorePending) {
                isExtendedLayout = false;
                restorePending = false;
                // One move back reaches the basic child, whose switches are then filled while
                // ready is still false.
                flipper.showPrevious();
                basicOptimizationSwitch.setChecked(extraOptimization);
                basicSilentSwitch.setChecked(silentMode);
                basicNormalSwitch.setChecked(normalMode);
                basicBluetoothOffSwitch.setChecked(turnOffBluetooth);
                basicBluetoothOnSwitch.setChecked(turnOnBluetooth);
                basicScreenRotateSwitch.setChecked(turnOffScreenAutoRotate);
            } else {
                if (extendedPending) {
                    isExtendedLayout = true;
                    extendedPending = false;
                    flipper.showNext();
                    airplaneOnSwitch.setChecked(turnOnAirplaneMode);
                    airplaneOffSwitch.setChecked(turnOffAirplaneMode);
                    nfcOffSwitch.setChecked(turnOffNfc);
                    nfcOnSwitch.setChecked(turnOnNfc);
                    optimizationSwitch.setChecked(extraOptimization);
                    silentSwitch.setChecked(silentMode);
                    normalSwitch.setChecked(normalMode);
                    bluetoothOffSwitch.setChecked(turnOffBluetooth);
                    bluetoothOnSwitch.setChecked(turnOnBluetooth);
                    screenRotateSwitch.setChecked(turnOffScreenAutoRotate);
                }
            }
            // Reached on every visible run, whether or not the layout moved, and re-enables
            // listeners after onPause cleared the flag.
            ready = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return checkRootState(params);
        }

        @Override
        protected void onPostExecute(Void state) {
            restoreUiState(state);
        }

    }

    /**
     * Used only by the extended optimization preset. It shows a working dialog, sets airplane mode
     * through a root shell from the charge band, then dismisses the dialog.
     */
    private class AirplaneModeToggleTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView message = view.findViewById(R.id.textView);
                message.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Void runAirplaneToggleShell(Void... params) {
            if (Shell.SU.available()) {
                if (batteryPercent <= 10) {
                    // Writes airplane_mode_on in the global table and then sends the AIRPLANE_MODE
                    // broadcast with am, both in one root shell run. A charge between 10 and 11
                    // matches neither band, so no command runs.
                    Shell.SU
                            .run(new String[]{
                                    "settings put global airplane_mode_on 1",
                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                } else if (batteryPercent >= 11) {
                    Shell.SU
                            .run(new String[]{
                                    "settings put global airplane_mode_on 0",
                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                }
            }
            return null;
        }

        protected void dismissDialog(Void state) {
            // The same visibility guard as the other tasks: once the fragment is hidden, the
            // dialog is not dismissed here.
            if (!isVisible()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runAirplaneToggleShell(params);
        }

        @Override
        protected void onPostExecute(Void state) {
            dismissDialog(state);
        }

    }

    /**
     * Turns airplane mode on through a root shell behind a working dialog. Started by the
     * airplane-on switch and the optimization listeners only at 10 percent or less.
     */
    private class AirplaneModeOnTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView message = view.findViewById(R.id.textView);
                message.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Void runAirplaneOnShell(Void... params) {
            // Skips the commands when the mode already reads on or su is missing; the dialog is
            // shown and dismissed either way.
            if (!isAirplaneModeOn(appContext)
                    && Shell.SU.available()) {
                // From API 17 (JELLY_BEAN_MR1) the setting lives in the global table, and before
                // that in system, matching the read in isAirplaneModeOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Shell.SU
                            .run(new String[]{
                                    "settings put global airplane_mode_on 1",
                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                } else {
                    Shell.SU
                            .run(new String[]{
                                    "settings put system airplane_mode_on 1",
                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                }
            }
            return null;
        }

        protected void dismissDialog(Void state) {
            if (!isVisible()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runAirplaneOnShell(params);
        }

        @Override
        protected void onPostExecute(Void state) {
            dismissDialog(state);
        }

    }

    /**
     * Turns airplane mode off through a root shell behind a working dialog. Started only at 11
     * percent or more.
     */
    private class AirplaneModeOffTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView message = view.findViewById(R.id.textView);
                message.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Void runAirplaneOffShell(Void... params) {
            // Runs only when the mode currently reads on and su is available, so calling it twice
            // writes once.
            if (isAirplaneModeOn(appContext)
                    && Shell.SU.available()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Shell.SU
                            .run(new String[]{
                                    "settings put global airplane_mode_on 0",
                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                } else {
                    Shell.SU
                            .run(new String[]{
                                    "settings put system airplane_mode_on 0",
                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                }
            }
            return null;
        }

        protected void dismissDialog(Void state) {
            if (!isVisible()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runAirplaneOffShell(params);
        }

        @Override
        protected void onPostExecute(Void state) {
            dismissDialog(state);
        }

    }

    /**
     * Enables NFC through a root shell behind a working dialog, using a "service call nfc" command
     * whose code depends on the API level.
     */
    private class NfcEnableTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView message = view.findViewById(R.id.textView);
                message.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Void runNfcOnShell(Void... params) {
            // Reads nfcAdapter before the su test, so it needs a non-null adapter. The command
            // runs only when the adapter reports disabled.
            if (!nfcAdapter.isEnabled()
                    && Shell.SU.available()) {
                // KITKAT and later use one code and older versions another; the pair differs from
                // the one in NfcDisableTask.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Shell.SU
                            .run("service call nfc 6");
                } else {
                    Shell.SU
                            .run("service call nfc 5");
                }
            }
            return null;
        }

        protected void dismissDialog(Void state) {
            if (!isVisible()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runNfcOnShell(params);
        }

        @Override
        protected void onPostExecute(Void state) {
            dismissDialog(state);
        }

    }

    /**
     * Disables NFC through a root shell behind a working dialog. Started by the NFC switches and
     * the optimization listener.
     */
    private class NfcDisableTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView message = view.findViewById(R.id.textView);
                message.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Void runNfcOffShell(Void... params) {
            // Needs a non-null nfcAdapter, and runs the command only when the adapter reports
            // enabled and su is available.
            if (nfcAdapter.isEnabled()
                    && Shell.SU.available()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Shell.SU
                            .run("service call nfc 5");
                } else {
                    Shell.SU
                            .run("service call nfc 4");
                }
            }
            return null;
        }

        protected void dismissDialog(Void state) {
            if (!isVisible()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runNfcOffShell(params);
        }

        @Override
        protected void onPostExecute(Void state) {
            dismissDialog(state);
        }

    }

    /**
     * Registered in onResume and removed in onPause, and runs on the main thread. Every intent
     * replaces the four battery fields the listeners and tasks read.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // -1 when EXTRA_PLUGGED is absent, which matches neither AC nor USB.
            pluggedState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            batteryLevel = intent
                    .getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            // Example: level 45 of scale 100 gives 45.0, and level 21 of scale 200 gives 10.5. A
            // scale of 0 with level 0 gives NaN, which fails both band tests; a positive level
            // over scale 0 gives Infinity, which counts as 11 or more.
            batteryPercent = ((float) batteryLevel / batteryScale) * 100;

            // Only AC and USB power count as charging. Any other plugged value leaves isCharging
            // false, so the charging rule treats the device as unplugged.
            isCharging = (pluggedState == BatteryManager.BATTERY_PLUGGED_AC) || (pluggedState
                    == BatteryManager.BATTERY_PLUGGED_USB);

        }

    };

}
