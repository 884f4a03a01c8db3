/*
 * Lets the user choose which radios, rotation and sound streams charging mode turns off or mutes.
 * Each choice is saved as a boolean in the GlobalPreferences shared preferences and, when the
 * device is plugged in with charging mode on, applied to the device at once. Two pages of switches
 * live in a ViewFlipper: a plain page, and a root page that adds GPS, mobile data and NFC, which
 * AsyncTasks change through su shell commands. onCreateView reads the prefs and wires a listener
 * on each switch; RootCheckTask then probes su, picks the page, loads the switch states and sets
 * initialized, the gate every listener checks before acting. Between onResume and onPause a
 * battery receiver keeps pluggedIn current, and each onResume runs StateRestoreTask to change
 * pages if su was gained or lost.
 */
package exa.pro.powersaver;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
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
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.chainfire.libsuperuser.Shell;
import app.power.processor.SmartSyncProcessor_Disable;
import app.power.processor.SmartSyncProcessor_Enable;
import exa.pro.ubs.r.R;

/**
 * Keeps one set of cached pref values and two sets of switches, plain and root, that read and
 * write the same pref keys, so both pages edit one shared configuration. Under auto pilot,
 * unchecking a switch opens a confirm dialog: Yes turns auto pilot off in the prefs, and No
 * re-checks the switch.
 */
public class PowerChargingFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance and outlives a recreated view. RootCheckTask and
	 * StateRestoreTask set it to true, and only StateRestoreTask.restoreView sets it back to
	 * false. Most confirm dialogs' No handlers read it to decide which page's switch to re-check.
	 */
	private static boolean rootGranted = false;
	/**
	 * Set by StateRestoreTask's background step when su is no longer available but rootGranted is
	 * still true. restoreView then clears it on the UI thread and moves back to the plain page.
	 */
	private static boolean restorePending = false;
	/**
	 * Set by the same background step when su is available but rootGranted is false; restoreView
	 * clears it and moves to the root page. The branches in doWork exclude each other, so one run
	 * never sets both flags.
	 */
	private static boolean enablePending = false;
	/**
	 * Holds the two pages. RootCheckTask loads the plain switches without flipping, so the page
	 * shown first is the plain one; showNext moves to the root page and showPrevious returns to
	 * it.
	 */
	ViewFlipper flipper;
	
	/**
	 * Opened in onCreateView on the "GlobalPreferences" file in private mode; every key this
	 * fragment reads or writes lives there.
	 */
	SharedPreferences prefs;
	/**
	 * One editor shared by all listeners and dialogs. Each group of putBoolean calls ends with
	 * apply, which updates the in-memory prefs at once and writes to disk in the background.
	 */
	SharedPreferences.Editor prefsEditor;

	SmartSyncProcessor_Disable smartSyncDisable;
	SmartSyncProcessor_Enable smartSyncEnable;
	
	ContentResolver contentResolver;
	/**
	 * Application context from onCreateView. Settings access, system services and the battery
	 * receiver all go through it, and onResume and onPause must register and unregister the
	 * receiver on this same object.
	 */
	Context context;

	WifiManager wifiManager;
	/**
	 * Null when the device has no Bluetooth. onCreateView then disables both Bluetooth switches,
	 * and every use below checks for null first.
	 */
	BluetoothAdapter bluetoothAdapter;
	NfcManager nfcManager;
	/**
	 * Null on devices without NFC. The NFC switch is then disabled, and ConnectivityDisableTask
	 * and the root master listener skip NFC.
	 */
	NfcAdapter nfcAdapter;
	AudioManager audioManager;
	LocationManager locationManager;

	/**
	 * Plain page: the master switch and seven item switches, each item tied to one pref key.
	 */
	Switch powerChargingSwitch;
	Switch wifiSwitch;
	Switch bluetoothSwitch;
	Switch screenRotateSwitch;
	Switch systemSoundSwitch;
	Switch notificationSoundSwitch;
	Switch alarmSwitch;
	Switch musicSwitch;
	/**
	 * Root-only items. GPS, mobile data and NFC are changed through su shell commands, so they
	 * appear only on the root page.
	 */
	Switch gpsSwitch;
	Switch mobileDataSwitch;
	Switch nfcSwitch;
	/**
	 * Root page copies of the plain master and its seven items. They use the same pref keys as
	 * their plain twins.
	 */
	Switch rootPowerChargingSwitch;
	Switch rootWifiSwitch;
	Switch rootBluetoothSwitch;
	Switch rootScreenRotateSwitch;
	Switch rootSystemSoundSwitch;
	Switch rootNotificationSoundSwitch;
	Switch rootAlarmSwitch;
	Switch rootMusicSwitch;

	/**
	 * AUTO_PILOT as read in onCreateView. It only seeds autoPilotActive and is not read again.
	 */
	boolean autoPilot;
	/**
	 * Written only by batteryReceiver, and false until the first battery broadcast after onResume.
	 * A checked item switch acts on the device only while this is true; otherwise it only saves
	 * its pref.
	 */
	boolean pluggedIn;
	
	/**
	 * Pref values read once in onCreateView. They only set the switches' starting states in
	 * RootCheckTask and StateRestoreTask; the listeners write the prefs directly and do not update
	 * these fields.
	 */
	boolean gpsOff;
	boolean mobileDataOff;
	boolean nfcOff;
	boolean powerCharging;
	boolean wifiOff;
	boolean bluetoothOff;
	boolean screenRotateOff;
	boolean systemSoundOff;
	boolean notificationSoundOff;
	boolean alarmOff;
	boolean musicOff;

	/**
	 * SmartSound and its two mute flags, read once in onCreateView. They are used only when the
	 * plain master is turned off, or the charging confirm dialog's Yes is pressed, while plugged
	 * in: with SmartSound on, a stream whose flag is set stays muted.
	 */
	boolean smartSound;
	boolean muteSystemSound;
	boolean muteNotificationSound;

	/**
	 * Raw EXTRA_PLUGGED value from the latest battery broadcast, or -1 when the intent lacks that
	 * extra.
	 */
	int plugStatus;

	/**
	 * Gate for every switch listener. While it is false, a listener returns at once, so the
	 * setChecked calls that load saved states neither write prefs nor change the device.
	 * RootCheckTask or StateRestoreTask sets it to true only after loading, and onPause resets it.
	 */
	protected boolean initialized = false;
	/**
	 * True from creation when AUTO_PILOT was set. The Yes button of any confirm dialog clears it,
	 * so later unchecks in this view no longer ask.
	 */
	private boolean autoPilotActive = false;

	/**
	 * Started once from onCreateView. It shows a blocking progress dialog, probes su on the
	 * background thread, then picks and loads a page on the UI thread. On the default serial
	 * executor its background step finishes before StateRestoreTask's, which onResume starts just
	 * after, so the two tasks do not both flip the page on first show.
	 */
	private class RootCheckTask extends AsyncTask<Void, Void, Void> {
		/**
		 * With a null root the inflated layout is not attached to a parent, and the layout params
		 * on its root element are ignored; setView attaches it to the dialog instead.
		 */
		final ViewGroup parentView = null;
		private AlertDialog.Builder dialogBuilder = null;
		private AlertDialog dialog = null;
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			// ProgressDialog is deprecated from API 26, so from that version an AlertDialog with
			// the progress_bar layout is used instead; earlier versions get an indeterminate
			// ProgressDialog. Neither can be cancelled, so the user waits for onPostExecute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialogBuilder = new AlertDialog.Builder(getActivity());
				dialog = dialogBuilder.create();
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
				dialog.setView(view);
				dialog.setCancelable(false);
				dialog.show();

				// This AlertDialog has no message of its own, so the "working" text goes into the
				// text view inside the inflated layout.
				TextView textToShow = view.findViewById(R.id.textView);
				textToShow.setText(R.string.working);
			} else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		/**
		 * Background step. Shell.SU.available runs a command under su and waits for it, which is
		 * why it runs off the UI thread. Only a positive result writes rootGranted; a failed probe
		 * leaves an earlier true value as it was.
		 */
		protected Void doWork(Void... params) {
			if (Shell.SU.available()) {
				rootGranted = true;
			}
			return null;
		}

		/**
		 * UI step, called from onPostExecute. All of its work, including setting initialized,
		 * happens only while the fragment is visible.
		 */
		protected void dismissProgress(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Dismisses whichever dialog onPreExecute created; the same version test picks
					// it, so the other dialog field is still null.
					dialog.dismiss();
				} else {
					progressDialog.dismiss();
				}
				// With su, flip to the root page and load all eleven root-page switches from the
				// cached prefs; without it, stay on the plain page and load its eight. initialized
				// is set only after the setChecked calls, so the listeners they trigger return
				// early.
				if (rootGranted) {
					flipper.showNext();
					gpsSwitch.setChecked(gpsOff);
					mobileDataSwitch.setChecked(mobileDataOff);
					nfcSwitch.setChecked(nfcOff);
					rootPowerChargingSwitch.setChecked(powerCharging);
					rootWifiSwitch.setChecked(wifiOff);
					rootBluetoothSwitch.setChecked(bluetoothOff);
					rootScreenRotateSwitch.setChecked(screenRotateOff);
					rootSystemSoundSwitch.setChecked(systemSoundOff);
					rootNotificationSoundSwitch.setChecked(notificationSoundOff);
					rootAlarmSwitch.setChecked(alarmOff);
					rootMusicSwitch.setChecked(musicOff);
					initialized = true;
				} else {
					powerChargingSwitch.setChecked(powerCharging);
					wifiSwitch.setChecked(wifiOff);
					bluetoothSwitch.setChecked(bluetoothOff);
					screenRotateSwitch.setChecked(screenRotateOff);
					systemSoundSwitch.setChecked(systemSoundOff);
					notificationSoundSwitch.setChecked(notificationSoundOff);
					alarmSwitch.setChecked(alarmOff);
					musicSwitch.setChecked(musicOff);
					initialized = true;
				}
			}
		}

		/**
		 * AsyncTask's background hook only forwards to doWork; every task in this fragment uses
		 * the same split.
		 */
		@Override
		protected Void doInBackground(Void[] params) {
			return doWork(params);
		}

		/**
		 * Runs on the UI thread once doWork has returned.
		 */
		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	/**
	 * Started only by the root master switch when it is turned on while plugged in, with no item
	 * checked and rootGranted true. In one background pass it turns off location, mobile data and
	 * NFC through su, behind the same blocking dialog as RootCheckTask.
	 */
	private class ConnectivityDisableTask extends AsyncTask<Void, Void, Void> {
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

				TextView textToShow = view.findViewById(R.id.textView);
				textToShow.setText(R.string.working);
			} else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		/**
		 * Without su nothing runs. With su, each feature is skipped when it is already off:
		 * location only if the GPS or network provider is enabled, and mobile data only if
		 * isMobileDataEnabled reports on.
		 */
		protected Void doWork(Void... params) {
			if (Shell.SU.available()) {
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// From API 23 the providers are removed one at a time with a leading minus,
					// and the three commands go to a single Shell.SU.run call. Below API 23 a
					// single command replaces the whole allowed list.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed -gps"});
					} else {
						Shell.SU.run("settings put secure location_providers_allowed ''");
					}
				}
				if (isMobileDataEnabled()) {
					Shell.SU.run("svc data disable");
				}
				// NFC is tried only when the device has an adapter, and here its isEnabled state
				// is not checked. One of two service-call commands is chosen by whether the API
				// level is at least KitKat.
				if (nfcAdapter != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Shell.SU.run("service call nfc 5");
					} else {
						Shell.SU.run("service call nfc 4");
					}
				}
			}
			return null;
		}

		/**
		 * Only dismisses the dialog, and only while visible. It does not touch the switches or
		 * initialized.
		 */
		protected void dismissProgress(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				} else {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected Void doInBackground(Void[] params) {
			return doWork(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	/**
	 * Started by the NFC switch when it is checked while plugged in with the root master on, and
	 * by the root master when the NFC switch is already checked. The NFC switch is disabled when
	 * there is no adapter, and the master checks nfcAdapter before starting this task.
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

				TextView textToShow = view.findViewById(R.id.textView);
				textToShow.setText(R.string.working);
			} else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		/**
		 * Checks isEnabled before su, so no command runs when NFC is already off. The command is
		 * chosen by API level in the same way as in ConnectivityDisableTask.
		 */
		protected Void doWork(Void... params) {
			if (nfcAdapter.isEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (Shell.SU.available()) {
						Shell.SU.run("service call nfc 5");
					}
				} else {
					if (Shell.SU.available()) {
						Shell.SU.run("service call nfc 4");
					}
				}
			}
			return null;
		}

		protected void dismissProgress(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				} else {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected Void doInBackground(Void[] params) {
			return doWork(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	/**
	 * Location part of ConnectivityDisableTask on its own. It is started by the GPS switch, and by
	 * the root master when the GPS switch is already checked.
	 */
	private class LocationDisableTask extends AsyncTask<Void, Void, Void> {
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

				TextView textToShow = view.findViewById(R.id.textView);
				textToShow.setText(R.string.working);
			} else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		/**
		 * Provider state is tested before su, the reverse of ConnectivityDisableTask, so su is not
		 * asked for when both providers are already off.
		 */
		protected Void doWork(Void... params) {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if (Shell.SU.available()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed -gps"});
					} else {
						Shell.SU.run("settings put secure location_providers_allowed ''");
					}
				}
			}
			return null;
		}

		protected void dismissProgress(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				} else {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected Void doInBackground(Void[] params) {
			return doWork(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	/**
	 * Mobile-data part of ConnectivityDisableTask on its own, started by the mobile data switch
	 * and by the root master.
	 */
	private class MobileDataDisableTask extends AsyncTask<Void, Void, Void> {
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

				TextView textToShow = view.findViewById(R.id.textView);
				textToShow.setText(R.string.working);
			} else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		/**
		 * Runs svc data disable only when isMobileDataEnabled reports on. A missing setting counts
		 * as on.
		 */
		protected Void doWork(Void... params) {
			if (isMobileDataEnabled()) {
				if (Shell.SU.available()) {
					Shell.SU.run("svc data disable");
				}
			}
			return null;
		}

		protected void dismissProgress(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				} else {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected Void doInBackground(Void[] params) {
			return doWork(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress(result);
		}

	}

	/**
	 * Runs on every onResume to catch su being granted or lost while the fragment was away. It
	 * shows no dialog, and it is the task that sets initialized back to true after onPause cleared
	 * it.
	 */
	private class StateRestoreTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			
		}

		/**
		 * Compares the su probe with the static rootGranted and records at most one pending
		 * change. Example: su becomes available while the fragment is paused, so available is true
		 * and rootGranted false, which sets enablePending. su missing while rootGranted is true
		 * sets restorePending, and matching states set neither.
		 */
		protected Void doWork(Void... params) {
			if (!Shell.SU.available()) {
				if (rootGranted) {
					restorePending = true;
				}
			}

			else if (!rootGranted) enablePending = true;
			
			return null;
		}

		/**
		 * Applies the pending change on the UI thread, only while visible. restorePending moves
		 * back to the plain page and loads its eight switches; enablePending moves to the root
		 * page and loads all eleven. Each flag is cleared and rootGranted updated before the
		 * switches are set.
		 */
		protected void restoreView(Void result) {
			if (isVisible()) {
				if (restorePending) {
					rootGranted = false;
					restorePending = false;

					// Switch states come from the fields read in onCreateView. After onPause
					// initialized is false, so these setChecked calls do not reach the listeners'
					// bodies.
					flipper.showPrevious();
					powerChargingSwitch.setChecked(powerCharging);
					wifiSwitch.setChecked(wifiOff);
					bluetoothSwitch.setChecked(bluetoothOff);
					screenRotateSwitch.setChecked(screenRotateOff);
					systemSoundSwitch.setChecked(systemSoundOff);
					notificationSoundSwitch.setChecked(notificationSoundOff);
					alarmSwitch.setChecked(alarmOff);
					musicSwitch.setChecked(musicOff);
				} else if (enablePending) {
					// From here on rootGranted is true, so the confirm dialogs' No handlers
					// re-check root page switches.
					rootGranted = true;
					enablePending = false;
					
					flipper.showNext();
					gpsSwitch.setChecked(gpsOff);
					mobileDataSwitch.setChecked(mobileDataOff);
					nfcSwitch.setChecked(nfcOff);
					rootPowerChargingSwitch.setChecked(powerCharging);
					rootWifiSwitch.setChecked(wifiOff);
					rootBluetoothSwitch.setChecked(bluetoothOff);
					rootScreenRotateSwitch.setChecked(screenRotateOff);
					rootSystemSoundSwitch.setChecked(systemSoundOff);
					rootNotificationSoundSwitch.setChecked(notificationSoundOff);
					rootAlarmSwitch.setChecked(alarmOff);
					rootMusicSwitch.setChecked(musicOff);
				}
				// Set whenever the fragment is visible, whether or not the page changed, which
				// turns the listeners back on after onPause.
				initialized = true;
			}
		}

		@Override
		protected Void doInBackground(Void[] params) {
			return doWork(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			restoreView(result);
		}

	}

	/**
	 * Writes ACCELEROMETER_ROTATION as 1 or 0, and every call site passes false. From API 23,
	 * writing system settings needs the write-settings grant, which is why the listeners test
	 * Settings.System.canWrite on those versions first.
	 */
	public static void setAutoRotate(Context context, boolean enabled) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	/**
	 * Reads the "mobile_data" setting from Settings.Global, which exists from API 17; earlier
	 * versions read it from Settings.Secure. A missing key defaults to 1, so it reads as enabled.
	 * A stored 1 gives true and a stored 0 gives false.
	 */
	protected boolean isMobileDataEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return (Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1)) == 1;
		} else {
			return (Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1)) == 1;
		}
	}

	/**
	 * Every confirm dialog has this shape: the auto_pilot_notify layout, no cancel, Yes accepts
	 * the uncheck and No undoes it. Yes clears autoPilotActive and writes both the item's pref and
	 * AUTO_PILOT as false, so one confirmed uncheck turns auto pilot off in the prefs.
	 */
	protected void showGpsConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		// The user must press one of the two buttons. Otherwise the switch could stay unchecked
		// while its pref still says true.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				prefsEditor.putBoolean("PCTurnOffGPS", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No re-checks the GPS switch, which runs its listener with isChecked true. The
				// pref is saved as true again and, while plugged in with the root master on, a
				// LocationDisableTask starts.
				gpsSwitch.setChecked(true);
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Same flow for mobile data. No re-checks the switch, whose listener may start a
	 * MobileDataDisableTask.
	 */
	protected void showMobileDataConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				prefsEditor.putBoolean("PCTurnOffMobileData", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mobileDataSwitch.setChecked(true);
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Same flow for NFC. GPS, mobile data and NFC exist only on the root page, so their No
	 * handlers need no rootGranted test.
	 */
	protected void showNfcConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				prefsEditor.putBoolean("PCTurnOffNFC", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				nfcSwitch.setChecked(true);
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Confirm dialog shared by both master switches. While plugged in, Yes also restores sound by
	 * the same SmartSound rules as the plain master's off path, then writes PowerCharging and
	 * AUTO_PILOT as false.
	 */
	protected void showChargingConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				// Streams are touched only while plugged in; unplugged, only the prefs are
				// written.
				if (pluggedIn) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// From API 23 the streams change only with the write-settings grant;
						// without it this step is skipped and the prefs are still written.
						if (Settings.System.canWrite(context)) {
							// Without SmartSound, all four streams are unmuted in one try block,
							// so a SecurityException on one call skips the calls after it. With
							// SmartSound, system and notification are unmuted only when their mute
							// flags are false, each in its own try, and music and alarm are always
							// unmuted.
							if (!smartSound) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
									audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
									audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
									audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								if (!muteSystemSound) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
								if (!muteNotificationSound) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
									audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
						}
					} else {
						// Below API 23 the older setStreamMute(stream, false) is used, with the
						// same SmartSound choices and no grant check.
						if (!smartSound) {
							try {
								audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
								audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
								audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
								audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
							} catch (SecurityException e) {
								Log.e("error", "Device not allow us to change volume settings");
							}
						} else {
							if (!muteSystemSound) {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							if (!muteNotificationSound) {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							try {
								audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
								audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
							} catch (SecurityException e) {
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
					}
				}
				// Written after any sound change, whichever branch ran.
				prefsEditor.putBoolean("PowerCharging", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No turns the master of the current page back on. That runs the master's on path
				// again, using the item switches as they now stand.
				if (rootGranted) {
					rootPowerChargingSwitch.setChecked(true);
				} else {
					powerChargingSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Same flow as the other confirm dialogs, for the wifi pref.
	 */
	protected void showWifiConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				prefsEditor.putBoolean("PCTurnOffWifi", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// rootGranted picks the root or the plain Wi-Fi switch to re-check, matching the
				// page chosen by RootCheckTask or StateRestoreTask. The re-check fires that
				// switch's listener, which saves the pref as true again.
				if (rootGranted) {
					rootWifiSwitch.setChecked(true);
				} else {
					wifiSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Bluetooth version of the same flow. Yes leaves Bluetooth as it is and only writes the prefs.
	 */
	protected void showBluetoothConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				prefsEditor.putBoolean("PCTurnOffBluetooth", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rootGranted) {
					rootBluetoothSwitch.setChecked(true);
				} else {
					bluetoothSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Auto-rotate version. Yes does not turn rotation back on; it only writes the prefs.
	 */
	protected void showRotateConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rootGranted) {
					rootScreenRotateSwitch.setChecked(true);
				} else {
					screenRotateSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * The sound confirm dialogs differ from the others: Yes also unmutes the stream at once,
	 * whatever the plug state, before clearing the prefs. Here it is the system stream.
	 */
	protected void showSystemSoundConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				// ADJUST_UNMUTE exists only from API 23, where setStreamMute is deprecated, so
				// older versions call setStreamMute(stream, false). A SecurityException is logged,
				// and the prefs are still written.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				} else {
					try {
						audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				prefsEditor.putBoolean("PCMuteSystemSound", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rootGranted) {
					rootSystemSoundSwitch.setChecked(true);
				} else {
					systemSoundSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Notification stream version of the sound confirm dialog; No re-checks the notification
	 * switch of the current page.
	 */
	protected void showNotificationSoundConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				} else {
					try {
						audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				prefsEditor.putBoolean("PCMuteNotificationSound", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rootGranted) {
					rootNotificationSoundSwitch.setChecked(true);
				} else {
					notificationSoundSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Alarm stream version of the sound confirm dialog.
	 */
	protected void showAlarmConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				} else {
					try {
						audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				prefsEditor.putBoolean("PCMuteAlarm", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rootGranted) {
					rootAlarmSwitch.setChecked(true);
				} else {
					alarmSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Music stream version of the sound confirm dialog.
	 */
	protected void showMusicConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		View confirmView = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
		dialogBuilder.setView(confirmView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				autoPilotActive = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				} else {
					try {
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
					} catch (SecurityException e) {
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				prefsEditor.putBoolean("PCMuteMusic", false);
				prefsEditor.putBoolean("AUTO_PILOT", false);
				prefsEditor.apply();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (rootGranted) {
					rootMusicSwitch.setChecked(true);
				} else {
					musicSwitch.setChecked(true);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Builds the view, caches system services and pref values, finds all nineteen switches and
	 * gives each a listener, then starts RootCheckTask, which sets initialized once a page is
	 * loaded. Until then initialized is false, so no listener acts on the states being loaded.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		getActivity().setTitle(R.string.power_charging);
		final View view = inflater.inflate(R.layout.power_charging, container, false);
		
		smartSyncDisable = new SmartSyncProcessor_Disable();
		smartSyncEnable = new SmartSyncProcessor_Enable();
		
		// Application context. getActivity is still used for the title, the task dialogs and the
		// confirm dialogs.
		context = getActivity().getApplicationContext();
		
		flipper = view.findViewById(R.id.viewFlipper);
		contentResolver = context.getContentResolver();
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		nfcManager = (NfcManager)context.getSystemService(Context.NFC_SERVICE);
		// getDefaultAdapter returns null on devices without NFC; that case is handled after the
		// switches are found.
		nfcAdapter = nfcManager.getDefaultAdapter();

		// Each plain switch and its root twin load from and write to the same key, and a missing
		// key reads as false.
		prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		autoPilot = prefs.getBoolean("AUTO_PILOT", false);
		gpsOff = prefs.getBoolean("PCTurnOffGPS", false);
		mobileDataOff = prefs.getBoolean("PCTurnOffMobileData", false);
		nfcOff = prefs.getBoolean("PCTurnOffNFC", false);
		powerCharging = prefs.getBoolean("PowerCharging", false);
		wifiOff = prefs.getBoolean("PCTurnOffWifi", false);
		bluetoothOff = prefs.getBoolean("PCTurnOffBluetooth", false);
		screenRotateOff = prefs.getBoolean("PCTurnOffScreenAutoRotate", false);
		systemSoundOff = prefs.getBoolean("PCMuteSystemSound", false);
		notificationSoundOff = prefs.getBoolean("PCMuteNotificationSound", false);
		alarmOff = prefs.getBoolean("PCMuteAlarm", false);
		musicOff = prefs.getBoolean("PCMuteMusic", false);
		smartSound = prefs.getBoolean("SmartSound", false);
		muteSystemSound = prefs.getBoolean("MuteSystemSound", false);
		muteNotificationSound = prefs.getBoolean("MuteNotificationSound", false);

		// switch1 to switch8 are the plain page, switch01 to switch03 the root-only items, and
		// switch001 to switch008 the root page copies, in the same order as the plain ones.
		powerChargingSwitch = view.findViewById(R.id.switch1);
		wifiSwitch = view.findViewById(R.id.switch2);
		bluetoothSwitch = view.findViewById(R.id.switch3);
		screenRotateSwitch = view.findViewById(R.id.switch4);
		systemSoundSwitch = view.findViewById(R.id.switch5);
		notificationSoundSwitch = view.findViewById(R.id.switch6);
		alarmSwitch = view.findViewById(R.id.switch7);
		musicSwitch = view.findViewById(R.id.switch8);
		gpsSwitch = view.findViewById(R.id.switch01);
		mobileDataSwitch = view.findViewById(R.id.switch02);
		nfcSwitch = view.findViewById(R.id.switch03);
		rootPowerChargingSwitch = view.findViewById(R.id.switch001);
		rootWifiSwitch = view.findViewById(R.id.switch002);
		rootBluetoothSwitch = view.findViewById(R.id.switch003);
		rootScreenRotateSwitch = view.findViewById(R.id.switch004);
		rootSystemSoundSwitch = view.findViewById(R.id.switch005);
		rootNotificationSoundSwitch = view.findViewById(R.id.switch006);
		rootAlarmSwitch = view.findViewById(R.id.switch007);
		rootMusicSwitch = view.findViewById(R.id.switch008);

		// Without an NFC adapter the switch is greyed out and relabelled so the user cannot toggle
		// it.
		if (nfcAdapter == null) {
			nfcSwitch.setEnabled(false);
			nfcSwitch.setText(R.string.nfc_not_found);
		}

		// Both Bluetooth switches are disabled when there is no adapter, and the master listeners
		// skip Bluetooth in the same case.
		if (bluetoothAdapter == null) {
			rootBluetoothSwitch.setEnabled(false);
			rootBluetoothSwitch.setText(R.string.bluetooth_not_found);
			bluetoothSwitch.setEnabled(false);
			bluetoothSwitch.setText(R.string.bluetooth_not_found);
		}

		// autoPilotActive is set from the pref only here, so a Yes in any confirm dialog holds
		// until the view is created again.
		if (autoPilot) {
			autoPilotActive = true;
		}
		
		// Root-only GPS item. Checking saves PCTurnOffGPS and, if plugged in with the root master
		// on, turns location off at once through LocationDisableTask. Unchecking saves false, or
		// first asks under auto pilot; location is not turned back on.
		gpsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								new LocationDisableTask().execute();
							}
						}
						prefsEditor.putBoolean("PCTurnOffGPS", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showGpsConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffGPS", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Mobile data item, with the same shape as GPS; MobileDataDisableTask does the work.
		mobileDataSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								new MobileDataDisableTask().execute();
							}
						}
						prefsEditor.putBoolean("PCTurnOffMobileData", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showMobileDataConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffMobileData", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// NFC item, with the same shape; NfcDisableTask does the work and skips the command when
		// NFC is already off.
		nfcSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								new NfcDisableTask().execute();
							}
						}
						prefsEditor.putBoolean("PCTurnOffNFC", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showNfcConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffNFC", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Root page master. Turning it on has four cases, by plug state and by whether the API
		// level is 23 or higher, where the write-settings grant is needed. In each case, if no
		// item switch is checked the master turns every item on as a preset; otherwise it keeps
		// the user's choice. Only the plugged-in cases change the device.
		rootPowerChargingSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// On API 23 and higher without the grant, the whole on path is
								// skipped: nothing on the device changes and no pref is written.
								if (Settings.System.canWrite(context)) {
									// Preset case: none of the ten item switches on this page is
									// checked. Example: with every pref false, as on first use,
									// the first turn-on lands here.
									if (!gpsSwitch.isChecked() && !mobileDataSwitch.isChecked() && !nfcSwitch.isChecked() && !rootWifiSwitch.isChecked() && !rootBluetoothSwitch.isChecked() && !rootScreenRotateSwitch.isChecked() && !rootSystemSoundSwitch.isChecked() && !rootNotificationSoundSwitch.isChecked() && !rootAlarmSwitch.isChecked() && !rootMusicSwitch.isChecked()) {
										// GPS, mobile data and NFC need su, so they join the
										// preset only with root. ConnectivityDisableTask turns all
										// three off in one pass. Checking their switches also
										// fires their own listeners, which save the same prefs
										// again and start their single-feature tasks too.
										if (rootGranted) {
											new ConnectivityDisableTask().execute();
											if (nfcAdapter != null) {
												nfcSwitch.setChecked(true);
												prefsEditor.putBoolean("PCTurnOffNFC", true);
												prefsEditor.apply();
											}
											gpsSwitch.setChecked(true);
											mobileDataSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffGPS", true);
											prefsEditor.putBoolean("PCTurnOffMobileData", true);
											prefsEditor.apply();
										}
										// Bluetooth joins the preset only if the device has an
										// adapter. The adapter is turned off if it is on, then the
										// switch is checked and the pref saved.
										if (bluetoothAdapter != null) {
											if (bluetoothAdapter.isEnabled()) {
												bluetoothAdapter.disable();
											}
											rootBluetoothSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffBluetooth", true);
											prefsEditor.apply();
										}
										// Wi-Fi is turned off directly through WifiManager, with
										// or without root.
										if (wifiManager.isWifiEnabled()) {
											wifiManager.setWifiEnabled(false);
										}
										if (bluetoothAdapter != null) {
											if (bluetoothAdapter.isEnabled()) {
												bluetoothAdapter.disable();
											}
										}
										// The four streams are muted in one try block, so a
										// SecurityException on one call leaves the streams after
										// it unmuted; the error is only logged.
										try {
											audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
											audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
											audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
											audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
										// The remaining six switches are checked and all of their
										// prefs, plus PowerCharging, are written in one apply.
										// Their listeners fire as well and, with the master on and
										// the device plugged in, run their own mute or off step.
										setAutoRotate(context, false);
										rootWifiSwitch.setChecked(true);
										rootScreenRotateSwitch.setChecked(true);
										rootSystemSoundSwitch.setChecked(true);
										rootNotificationSoundSwitch.setChecked(true);
										rootAlarmSwitch.setChecked(true);
										rootMusicSwitch.setChecked(true);
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.putBoolean("PCTurnOffWifi", true);
										prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
										prefsEditor.putBoolean("PCMuteSystemSound", true);
										prefsEditor.putBoolean("PCMuteNotificationSound", true);
										prefsEditor.putBoolean("PCMuteAlarm", true);
										prefsEditor.putBoolean("PCMuteMusic", true);
										prefsEditor.apply();
									} else {
										// Custom case: only items whose switch is checked are
										// applied, each behind its own test. Each item's pref was
										// already saved by its listener, so only PowerCharging is
										// written.
										if (gpsSwitch.isChecked()) {
											new LocationDisableTask().execute();
										}
										if (mobileDataSwitch.isChecked()) {
											new MobileDataDisableTask().execute();
										}
										if (nfcAdapter != null) {
											if (nfcSwitch.isChecked()) {
												new NfcDisableTask().execute();
											}
										}
										if (rootWifiSwitch.isChecked()) {
											if (wifiManager.isWifiEnabled()) {
												wifiManager.setWifiEnabled(false);
											}
										}
										if (bluetoothAdapter != null) {
											if (rootBluetoothSwitch.isChecked()) {
												if (bluetoothAdapter.isEnabled()) {
													bluetoothAdapter.disable();
												}
											}
										}
										if (rootScreenRotateSwitch.isChecked()) {
											setAutoRotate(context, false);
										}
										if (rootSystemSoundSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										if (rootNotificationSoundSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										if (rootAlarmSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										if (rootMusicSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.apply();
									}
								}
							} else {
								// Below API 23 the same preset and custom cases run without a
								// grant check. Streams are muted with setStreamMute(stream, true),
								// because ADJUST_MUTE exists only from API 23.
								if (!gpsSwitch.isChecked() && !mobileDataSwitch.isChecked() && !nfcSwitch.isChecked() && !rootWifiSwitch.isChecked() && !rootBluetoothSwitch.isChecked() && !rootScreenRotateSwitch.isChecked() && !rootSystemSoundSwitch.isChecked() && !rootNotificationSoundSwitch.isChecked() && !rootAlarmSwitch.isChecked() && !rootMusicSwitch.isChecked()) {
									if (rootGranted) {
										new ConnectivityDisableTask().execute();
										if (nfcAdapter != null) {
											nfcSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffNFC", true);
											prefsEditor.apply();
										}
										gpsSwitch.setChecked(true);
										mobileDataSwitch.setChecked(true);
										prefsEditor.putBoolean("PCTurnOffGPS", true);
										prefsEditor.putBoolean("PCTurnOffMobileData", true);
										prefsEditor.apply();
									}
									if (wifiManager.isWifiEnabled()) {
										wifiManager.setWifiEnabled(false);
									}
									if (bluetoothAdapter != null) {
										if (bluetoothAdapter.isEnabled()) {
											bluetoothAdapter.disable();
										}
										rootBluetoothSwitch.setChecked(true);
										prefsEditor.putBoolean("PCTurnOffBluetooth", true);
										prefsEditor.apply();
									}
									try {
										audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
										audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
										audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
										audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
									setAutoRotate(context, false);
									rootWifiSwitch.setChecked(true);
									rootScreenRotateSwitch.setChecked(true);
									rootSystemSoundSwitch.setChecked(true);
									rootNotificationSoundSwitch.setChecked(true);
									rootAlarmSwitch.setChecked(true);
									rootMusicSwitch.setChecked(true);
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.putBoolean("PCTurnOffWifi", true);
									prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
									prefsEditor.putBoolean("PCMuteSystemSound", true);
									prefsEditor.putBoolean("PCMuteNotificationSound", true);
									prefsEditor.putBoolean("PCMuteAlarm", true);
									prefsEditor.putBoolean("PCMuteMusic", true);
									prefsEditor.apply();
								} else {
									if (gpsSwitch.isChecked()) {
										new LocationDisableTask().execute();
									}
									if (mobileDataSwitch.isChecked()) {
										new MobileDataDisableTask().execute();
									}
									if (nfcAdapter != null) {
										if (nfcSwitch.isChecked()) {
											new NfcDisableTask().execute();
										}
									}
									if (rootWifiSwitch.isChecked()) {
										if (wifiManager.isWifiEnabled()) {
											wifiManager.setWifiEnabled(false);
										}
									}
									if (bluetoothAdapter != null) {
										if (rootBluetoothSwitch.isChecked()) {
											if (bluetoothAdapter.isEnabled()) {
												bluetoothAdapter.disable();
											}
										}
									}
									if (rootScreenRotateSwitch.isChecked()) {
										setAutoRotate(context, false);
									}
									if (rootSystemSoundSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									if (rootNotificationSoundSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									if (rootAlarmSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									if (rootMusicSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.apply();
								}
							}
						} else {
							// Not plugged in: nothing on the device changes. The preset only
							// checks the switches and writes every pref; the custom case only
							// writes PowerCharging. The checked items' listeners skip their
							// actions too, because pluggedIn is false.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (Settings.System.canWrite(context)) {
									if (!gpsSwitch.isChecked() && !mobileDataSwitch.isChecked() && !nfcSwitch.isChecked() && !rootWifiSwitch.isChecked() && !rootBluetoothSwitch.isChecked() && !rootScreenRotateSwitch.isChecked() && !rootSystemSoundSwitch.isChecked() && !rootNotificationSoundSwitch.isChecked() && !rootAlarmSwitch.isChecked() && !rootMusicSwitch.isChecked()) {
										if (rootGranted) {
											if (nfcAdapter != null) {
												nfcSwitch.setChecked(true);
												prefsEditor.putBoolean("PCTurnOffNFC", true);
												prefsEditor.apply();
											}
											gpsSwitch.setChecked(true);
											mobileDataSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffGPS", true);
											prefsEditor.putBoolean("PCTurnOffMobileData", true);
											prefsEditor.apply();
										}
										if (bluetoothAdapter != null) {
											rootBluetoothSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffBluetooth", true);
											prefsEditor.apply();
										}
										rootWifiSwitch.setChecked(true);
										rootScreenRotateSwitch.setChecked(true);
										rootSystemSoundSwitch.setChecked(true);
										rootNotificationSoundSwitch.setChecked(true);
										rootAlarmSwitch.setChecked(true);
										rootMusicSwitch.setChecked(true);
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.putBoolean("PCTurnOffWifi", true);
										prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
										prefsEditor.putBoolean("PCMuteSystemSound", true);
										prefsEditor.putBoolean("PCMuteNotificationSound", true);
										prefsEditor.putBoolean("PCMuteAlarm", true);
										prefsEditor.putBoolean("PCMuteMusic", true);
										prefsEditor.apply();
									} else {
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.apply();
									}
								}
							} else {
								// Same unplugged handling below API 23, without the grant check.
								if (!gpsSwitch.isChecked() && !mobileDataSwitch.isChecked() && !nfcSwitch.isChecked() && !rootWifiSwitch.isChecked() && !rootBluetoothSwitch.isChecked() && !rootScreenRotateSwitch.isChecked() && !rootSystemSoundSwitch.isChecked() && !rootNotificationSoundSwitch.isChecked() && !rootAlarmSwitch.isChecked() && !rootMusicSwitch.isChecked()) {
									if (rootGranted) {
										if (nfcAdapter != null) {
											nfcSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffNFC", true);
											prefsEditor.apply();
										}
										gpsSwitch.setChecked(true);
										mobileDataSwitch.setChecked(true);
										prefsEditor.putBoolean("PCTurnOffGPS", true);
										prefsEditor.putBoolean("PCTurnOffMobileData", true);
										prefsEditor.apply();
									}
									if (bluetoothAdapter != null) {
										rootBluetoothSwitch.setChecked(true);
										prefsEditor.putBoolean("PCTurnOffBluetooth", true);
										prefsEditor.apply();
									}
									rootWifiSwitch.setChecked(true);
									rootScreenRotateSwitch.setChecked(true);
									rootSystemSoundSwitch.setChecked(true);
									rootNotificationSoundSwitch.setChecked(true);
									rootAlarmSwitch.setChecked(true);
									rootMusicSwitch.setChecked(true);
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.putBoolean("PCTurnOffWifi", true);
									prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
									prefsEditor.putBoolean("PCMuteSystemSound", true);
									prefsEditor.putBoolean("PCMuteNotificationSound", true);
									prefsEditor.putBoolean("PCMuteAlarm", true);
									prefsEditor.putBoolean("PCMuteMusic", true);
									prefsEditor.apply();
								} else {
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.apply();
								}
							}
						}
					} else {
						// Under auto pilot, turning the master off asks first, and the dialog's No
						// turns it back on.
						if (autoPilotActive) {
							showChargingConfirmDialog();
						} else {
							// Without auto pilot, all four streams are unmuted at once, whatever
							// the plug state; SmartSound is not consulted here. Wi-Fi, Bluetooth,
							// rotation and the root items are left as they are.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (Settings.System.canWrite(context)) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
										audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
										audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
										audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
									audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
									audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
									audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							// Written on every branch of the off path without auto pilot.
							prefsEditor.putBoolean("PowerCharging", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Root page Wi-Fi item. Checking turns Wi-Fi off only while plugged in with the root
		// master on, and always saves PCTurnOffWifi. Unchecking saves false, or asks under auto
		// pilot, and never turns Wi-Fi back on.
		rootWifiSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								if (wifiManager.isWifiEnabled()) {
									wifiManager.setWifiEnabled(false);
								}
							}
						}
						prefsEditor.putBoolean("PCTurnOffWifi", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showWifiConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffWifi", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Root page Bluetooth item, with the same shape as Wi-Fi plus a null check for devices
		// without an adapter.
		rootBluetoothSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								if (bluetoothAdapter != null) {
									if (bluetoothAdapter.isEnabled()) {
										bluetoothAdapter.disable();
									}
								}
							}
						}
						prefsEditor.putBoolean("PCTurnOffBluetooth", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showBluetoothConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffBluetooth", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Auto-rotate is turned off only while charging with the master on, and with write access
		// on API 23 and up; the pref is saved either way. Unchecking clears the pref but does not
		// turn rotation back on.
		rootScreenRotateSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (Settings.System.canWrite(context)) {
										setAutoRotate(context, false);
									}
								} else {
									setAutoRotate(context, false);
								}
							}
						}
						prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showRotateConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Root page system sound. The stream is muted only while plugged in with the master on, but
		// the pref is saved either way. Unchecking without auto pilot unmutes the stream at once and
		// clears the pref.
		rootSystemSoundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								// ADJUST_MUTE from API 23 and setStreamMute(stream, true) before
								// it. No write-settings check is made here, and a
								// SecurityException is only logged.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteSystemSound", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showSystemSoundConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteSystemSound", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Root page notification sound item, with the same rules as system sound: mute only while
		// plugged in with the master on, and unmute at once on an uncheck without auto pilot.
		rootNotificationSoundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteNotificationSound", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showNotificationSoundConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteNotificationSound", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Root page alarm item, with the same rules as the other sound items.
		rootAlarmSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteAlarm", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showAlarmConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteAlarm", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Root page music item, with the same rules as the other sound items.
		rootMusicSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (rootPowerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteMusic", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showMusicConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteMusic", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain page master, the no-root counterpart of the root master. It has the same four
		// cases by plug state and API level, and the same preset when none of its seven items is
		// checked, but no GPS, mobile data, NFC or su task.
		powerChargingSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// On API 23 and higher without the grant, nothing happens and no
								// pref is written.
								if (Settings.System.canWrite(context)) {
									// Preset example: with all seven items unchecked, turning this
									// on while plugged in turns Wi-Fi and Bluetooth off, mutes all
									// four streams and stops auto-rotate. With a Bluetooth adapter
									// present, it then checks all seven items and writes all eight
									// prefs as true.
									if (!wifiSwitch.isChecked() && !bluetoothSwitch.isChecked() && !screenRotateSwitch.isChecked() && !systemSoundSwitch.isChecked() && !notificationSoundSwitch.isChecked() && !alarmSwitch.isChecked() && !musicSwitch.isChecked()) {
										if (wifiManager.isWifiEnabled()) {
											wifiManager.setWifiEnabled(false);
										}
										if (bluetoothAdapter != null) {
											if (bluetoothAdapter.isEnabled()) {
												bluetoothAdapter.disable();
											}
											bluetoothSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffBluetooth", true);
											prefsEditor.apply();
										}
										try {
											audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
											audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
											audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
											audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
										setAutoRotate(context, false);
										wifiSwitch.setChecked(true);
										screenRotateSwitch.setChecked(true);
										systemSoundSwitch.setChecked(true);
										notificationSoundSwitch.setChecked(true);
										alarmSwitch.setChecked(true);
										musicSwitch.setChecked(true);
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.putBoolean("PCTurnOffWifi", true);
										prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
										prefsEditor.putBoolean("PCMuteSystemSound", true);
										prefsEditor.putBoolean("PCMuteNotificationSound", true);
										prefsEditor.putBoolean("PCMuteAlarm", true);
										prefsEditor.putBoolean("PCMuteMusic", true);
										prefsEditor.apply();
									} else {
										// Custom case: only the checked items are applied. Each
										// item's pref is already saved by its own listener, so
										// only PowerCharging is written.
										if (wifiSwitch.isChecked()) {
											if (wifiManager.isWifiEnabled()) {
												wifiManager.setWifiEnabled(false);
											}
										}
										if (bluetoothAdapter != null) {
											if (bluetoothSwitch.isChecked()) {
												if (bluetoothAdapter.isEnabled()) {
													bluetoothAdapter.disable();
												}
											}
										}
										if (screenRotateSwitch.isChecked()) {
											setAutoRotate(context, false);
										}
										if (systemSoundSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										if (notificationSoundSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										if (alarmSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										if (musicSwitch.isChecked()) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.apply();
									}
								}
							} else {
								// Below API 23 the same two cases run without a grant check and
								// mute with setStreamMute.
								if (!wifiSwitch.isChecked() && !bluetoothSwitch.isChecked() && !screenRotateSwitch.isChecked() && !systemSoundSwitch.isChecked() && !notificationSoundSwitch.isChecked() && !alarmSwitch.isChecked() && !musicSwitch.isChecked()) {
									if (wifiManager.isWifiEnabled()) {
										wifiManager.setWifiEnabled(false);
									}
									if (bluetoothAdapter != null) {
										if (bluetoothAdapter.isEnabled()) {
											bluetoothAdapter.disable();
										}
										bluetoothSwitch.setChecked(true);
										prefsEditor.putBoolean("PCTurnOffBluetooth", true);
										prefsEditor.apply();
									}
									try {
										audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
										audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
										audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
										audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
									setAutoRotate(context, false);
									wifiSwitch.setChecked(true);
									screenRotateSwitch.setChecked(true);
									systemSoundSwitch.setChecked(true);
									notificationSoundSwitch.setChecked(true);
									alarmSwitch.setChecked(true);
									musicSwitch.setChecked(true);
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.putBoolean("PCTurnOffWifi", true);
									prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
									prefsEditor.putBoolean("PCMuteSystemSound", true);
									prefsEditor.putBoolean("PCMuteNotificationSound", true);
									prefsEditor.putBoolean("PCMuteAlarm", true);
									prefsEditor.putBoolean("PCMuteMusic", true);
									prefsEditor.apply();
								} else {
									if (wifiSwitch.isChecked()) {
										if (wifiManager.isWifiEnabled()) {
											wifiManager.setWifiEnabled(false);
										}
									}
									if (bluetoothAdapter != null) {
										if (bluetoothSwitch.isChecked()) {
											if (bluetoothAdapter.isEnabled()) {
												bluetoothAdapter.disable();
											}
										}
									}
									if (screenRotateSwitch.isChecked()) {
										setAutoRotate(context, false);
									}
									if (systemSoundSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									if (notificationSoundSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									if (alarmSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									if (musicSwitch.isChecked()) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.apply();
								}
							}
						} else {
							// Unplugged: the preset only checks switches and writes prefs, and the
							// custom case only writes PowerCharging; nothing on the device
							// changes.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (Settings.System.canWrite(context)) {
									if (!wifiSwitch.isChecked() && !bluetoothSwitch.isChecked() && !screenRotateSwitch.isChecked() && !systemSoundSwitch.isChecked() && !notificationSoundSwitch.isChecked() && !alarmSwitch.isChecked() && !musicSwitch.isChecked()) {
										if (bluetoothAdapter != null) {
											bluetoothSwitch.setChecked(true);
											prefsEditor.putBoolean("PCTurnOffBluetooth", true);
											prefsEditor.apply();
										}
										wifiSwitch.setChecked(true);
										screenRotateSwitch.setChecked(true);
										systemSoundSwitch.setChecked(true);
										notificationSoundSwitch.setChecked(true);
										alarmSwitch.setChecked(true);
										musicSwitch.setChecked(true);
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.putBoolean("PCTurnOffWifi", true);
										prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
										prefsEditor.putBoolean("PCMuteSystemSound", true);
										prefsEditor.putBoolean("PCMuteNotificationSound", true);
										prefsEditor.putBoolean("PCMuteAlarm", true);
										prefsEditor.putBoolean("PCMuteMusic", true);
										prefsEditor.apply();
									} else {
										prefsEditor.putBoolean("PowerCharging", true);
										prefsEditor.apply();
									}
								}
							} else {
								if (!wifiSwitch.isChecked() && !bluetoothSwitch.isChecked() && !screenRotateSwitch.isChecked() && !systemSoundSwitch.isChecked() && !notificationSoundSwitch.isChecked() && !alarmSwitch.isChecked() && !musicSwitch.isChecked()) {
									if (bluetoothAdapter != null) {
										bluetoothSwitch.setChecked(true);
										prefsEditor.putBoolean("PCTurnOffBluetooth", true);
										prefsEditor.apply();
									}
									wifiSwitch.setChecked(true);
									screenRotateSwitch.setChecked(true);
									systemSoundSwitch.setChecked(true);
									notificationSoundSwitch.setChecked(true);
									alarmSwitch.setChecked(true);
									musicSwitch.setChecked(true);
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.putBoolean("PCTurnOffWifi", true);
									prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
									prefsEditor.putBoolean("PCMuteSystemSound", true);
									prefsEditor.putBoolean("PCMuteNotificationSound", true);
									prefsEditor.putBoolean("PCMuteAlarm", true);
									prefsEditor.putBoolean("PCMuteMusic", true);
									prefsEditor.apply();
								} else {
									prefsEditor.putBoolean("PowerCharging", true);
									prefsEditor.apply();
								}
							}
						}
					} else {
						// Off path: under auto pilot the charging confirm dialog decides. Without
						// it, sound is restored only while plugged in, following SmartSound.
						if (autoPilotActive) {
							showChargingConfirmDialog();
						} else {
							if (pluggedIn) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (Settings.System.canWrite(context)) {
										// Example with SmartSound on, MuteSystemSound true and
										// MuteNotificationSound false: notification, music and
										// alarm are unmuted and the system stream stays muted.
										// Without SmartSound, all four are unmuted in one try
										// block.
										if (!smartSound) {
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
												audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
												audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
												audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										} else {
											if (!muteSystemSound) {
												try {
													audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
												} catch (SecurityException e) {
													Log.e("error", "Device not allow us to change volume settings");
												}
											}
											if (!muteNotificationSound) {
												try {
													audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
												} catch (SecurityException e) {
													Log.e("error", "Device not allow us to change volume settings");
												}
											}
											try {
												audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
												audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
									}
								} else {
									// Below API 23 the same choices use setStreamMute(stream,
									// false), with no grant check.
									if (!smartSound) {
										try {
											audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
											audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
											audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
											audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									} else {
										if (!muteSystemSound) {
											try {
												audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										if (!muteNotificationSound) {
											try {
												audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
											} catch (SecurityException e) {
												Log.e("error", "Device not allow us to change volume settings");
											}
										}
										try {
											audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
											audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
										} catch (SecurityException e) {
											Log.e("error", "Device not allow us to change volume settings");
										}
									}
								}
							}
							// Written as false whether or not any stream was touched.
							prefsEditor.putBoolean("PowerCharging", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain Wi-Fi item: the same rules as the root one, but tied to the plain master switch.
		wifiSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (powerChargingSwitch.isChecked()) {
								if (wifiManager.isWifiEnabled()) {
									wifiManager.setWifiEnabled(false);
								}
							}
						}
						prefsEditor.putBoolean("PCTurnOffWifi", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showWifiConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffWifi", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain Bluetooth item: the same rules as the root one, tied to the plain master and
		// null-checked for devices without an adapter.
		bluetoothSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (powerChargingSwitch.isChecked()) {
								if (bluetoothAdapter != null) {
									if (bluetoothAdapter.isEnabled()) {
										bluetoothAdapter.disable();
									}
								}
							}
						}
						prefsEditor.putBoolean("PCTurnOffBluetooth", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showBluetoothConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffBluetooth", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain page auto-rotate. It has the same rule as the root one.
		screenRotateSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (powerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (Settings.System.canWrite(context)) {
										setAutoRotate(context, false);
									}
								} else {
									setAutoRotate(context, false);
								}
							}
						}
						prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showRotateConfirmDialog();
						} else {
							prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain page system sound, with the same rule as the root one.
		systemSoundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (powerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteSystemSound", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showSystemSoundConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteSystemSound", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain notification sound item, with the same rule as its root twin, tied to the plain
		// master.
		notificationSoundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (powerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteNotificationSound", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showNotificationSoundConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteNotificationSound", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain alarm item, with the same rule as its root twin, tied to the plain master.
		alarmSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (powerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteAlarm", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showAlarmConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteAlarm", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Plain music item, with the same rule as its root twin, tied to the plain master.
		musicSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						if (pluggedIn) {
							if (powerChargingSwitch.isChecked()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									try {
										audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								} else {
									try {
										audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
									} catch (SecurityException e) {
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
						}
						prefsEditor.putBoolean("PCMuteMusic", true);
						prefsEditor.apply();
					} else {
						if (autoPilotActive) {
							showMusicConfirmDialog();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							} else {
								try {
									audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
								} catch (SecurityException e) {
									Log.e("error", "Device not allow us to change volume settings");
								}
							}
							prefsEditor.putBoolean("PCMuteMusic", false);
							prefsEditor.apply();
						}
					}
				}
			}

		});

		// Started last, once every listener is attached. Its result picks the page, and it sets
		// initialized when it is done.
		new RootCheckTask().execute();
		return view;
	}

	/**
	 * Keeps plugStatus and pluggedIn in step with the battery. It is registered only between
	 * onResume and onPause.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			plugStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// Only AC and USB count as plugged in. Any other value, such as wireless charging or
			// -1 for a missing extra, leaves pluggedIn false.
			pluggedIn = plugStatus == BatteryManager.BATTERY_PLUGGED_AC || plugStatus == BatteryManager.BATTERY_PLUGGED_USB;
		}

	};

	/**
	 * Stops battery updates and closes the listener gate, so the setChecked calls StateRestoreTask
	 * makes on return are not acted on.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Uses the same context as the registration in onResume. The two calls must stay paired,
		// because unregistering a receiver that is not registered throws.
		context.unregisterReceiver(batteryReceiver);
		initialized = false;
	}

	/**
	 * Re-registers the battery receiver and rechecks su on every return to the fragment, including
	 * the first show.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
		// without waiting for a change, and pluggedIn is filled in soon after.
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Reopens the listener gate when done. On the first resume its background step runs after
		// RootCheckTask's on the serial executor, so it finds nothing to change.
		new StateRestoreTask().execute();
	}

}
