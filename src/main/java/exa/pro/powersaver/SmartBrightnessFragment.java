/*
 * Lets the user choose how screen brightness is set from battery charge and the clock, using four
 * switches whose state is kept in shared preferences. onCreateView reads the stored flags and a
 * single battery snapshot, restores the switches, and then attaches a listener to each switch.
 * Each listener writes Settings.System.SCREEN_BRIGHTNESS and stores its own flag. Auto, day and
 * night mode are kept mutually exclusive by unchecking the other two, which fires their own
 * listeners in turn. When AUTO_PILOT was stored true, turning smart brightness or auto off, or day
 * or night on, goes through a non-cancelable dialog that either clears AUTO_PILOT and completes
 * the change or puts the switch back. Brightness comes from a day table (110, 90, 70, 50, 30) or a
 * night table (80, 65, 50, 35, 20), chosen by battery percent band.
 */
package exa.pro.powersaver;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import exa.pro.ubs.r.R;

import java.util.Calendar;
import java.util.Date;

public class SmartBrightnessFragment extends Fragment {
	
	
	/**
	 * Asks for confirmation when the smart brightness switch is turned off while autoPilotPending
	 * is true. By the time the dialog shows, the switch is already unchecked and nothing has been
	 * stored yet. Yes keeps the switch off and stores SmartBrightness and AUTO_PILOT false. No
	 * checks the switch again.
	 */
	protected void showSmartBrightnessDialog () {

		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    LayoutInflater mInflater = LayoutInflater.from(getActivity());
	    
	    // The same auto_pilot_notify layout is inflated in all four dialogs, so the content shown
	    // does not depend on which switch opened it.
	    builder.setView(mInflater.inflate(R.layout.auto_pilot_notify, null));
	    
	           
	        // With cancel disabled, back or an outside tap cannot close the dialog. One of the two
	        // buttons must run, and that keeps the switch position and the stored flags in step.
	        builder.setCancelable(false);
	        
	        builder.setPositiveButton(R.string.yes,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
	                    
    
	                        // Cleared so that later toggles in this view act directly instead of
	                        // asking again. It is set true only in onCreateView, and only while
	                        // AUTO_PILOT is still stored true, which this handler prevents.
	                        autoPilotPending = false;
	                        
	                        // Both puts are staged on the shared editor and go out together in the
	                        // single apply below. apply updates the in-memory preferences at once
	                        // and writes the file in the background.
	                        editor.putBoolean("SmartBrightness", false);
	                        editor.putBoolean("AUTO_PILOT", false);
	                        editor.apply();
	                        
	                        dialog.dismiss();
	                    }
    	                      
    	        });
	        
	        builder.setNegativeButton(R.string.no,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
	                        
	                    	
	                    	// Checking the switch fires its listener with isChecked true, which
	                    	// runs the turn-on path again: brightness is rewritten and
	                    	// SmartBrightness is stored true. AUTO_PILOT and autoPilotPending are
	                    	// left as they were, so the next off toggle asks again.
	                    	smartBrightnessSwitch.setChecked(true);

	                    	dialog.dismiss();
	                    }
    	                      
    	        });
	 
	    builder.show();
	}
	
	
	/**
	 * Shown when the auto mode switch is turned off while autoPilotPending is true, with the
	 * switch already unchecked. The day and night paths either require autoPilotPending to be
	 * false or clear it before they uncheck the auto switch, so this dialog only follows a direct
	 * toggle. Yes stores the flags without touching brightness.
	 */
	protected void showAutoModeDialog () {

		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    LayoutInflater mInflater = LayoutInflater.from(getActivity());
	    
	    builder.setView(mInflater.inflate(R.layout.auto_pilot_notify, null));
	    
	           
	        builder.setCancelable(false);
	        
	        builder.setPositiveButton(R.string.yes,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
	                    
    
	                        autoPilotPending = false;
	                        
	                        // AutoMode is stored false here because the auto listener's off branch
	                        // opened this dialog instead of storing the flag itself.
	                        editor.putBoolean("AutoMode", false);
	                        editor.putBoolean("AUTO_PILOT", false);
	                        editor.apply();
	                        
	                        dialog.dismiss();
	                    }
    	                      
    	        });
	        
	        builder.setNegativeButton(R.string.no,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
	                        
	                    	
	                    	// This handler re-checks the auto mode switch, which goes through its
	                    	// listener's turn-on path.
	                    	autoModeSwitch.setChecked(true);

	                    	dialog.dismiss();
	                    }
    	                      
    	        });
	 
	    builder.show();
	}
	
	
	
	/**
	 * Shown when the day switch is turned on while autoPilotPending is true; the switch is already
	 * checked and nothing else has changed yet. Yes runs the same steps as the listener's direct
	 * day path and also stores AUTO_PILOT false. No unchecks the day switch again.
	 */
	protected void showDayModeDialog () {

		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    LayoutInflater mInflater = LayoutInflater.from(getActivity());
	    
	    builder.setView(mInflater.inflate(R.layout.auto_pilot_notify, null));
	    
	           
	        builder.setCancelable(false);
	        
	        builder.setPositiveButton(R.string.yes,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
	                    
    
	                        // This must be cleared before the auto and night switches are
	                        // unchecked below. Unchecking auto fires its listener, and with
	                        // autoPilotPending still true that listener's off branch would open
	                        // showAutoModeDialog on top of this dialog.
	                        autoPilotPending = false;
	                        
	                        // From API 23, writing system settings needs the user-granted
	                        // permission that Settings.System.canWrite reports. Below API 23 the
	                        // else branch writes without that check.
	                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                // Without the permission nothing in this block runs. Brightness is
                                // not written, the other switches stay as they are and DayMode is
                                // not stored, yet the day switch remains checked.
                                if (Settings.System.canWrite(context)) {
                                    // Day table, used whatever the hour, and only while smart
                                    // brightness is on; otherwise the day choice only stores its
                                    // flag. Example: level 55 on scale 100 gives batteryPercent
                                    // 55.0. That fails the first test, matches the 50 to 69 band,
                                    // and sets brightness to 90.
                                    if (smartBrightnessSwitch.isChecked()) {
                                        if (batteryPercent >= 70) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 110);
                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 90);
                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 70);
                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);
                                        } else if (batteryPercent <= 9) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }
                                    }
                                    // Unchecking fires the auto listener's off branch, which
                                    // stores AutoMode false itself now that autoPilotPending is
                                    // false; the put here repeats that value.
                                    if (autoModeSwitch.isChecked()) {
                                        autoModeSwitch.setChecked(false);
                                        editor.putBoolean("AutoMode", false);
                                        editor.apply();
                                    }
                                    // The night listener's off branch also stores NightMode false,
                                    // so after this block DayMode is the only one of the three
                                    // mode flags stored true.
                                    if (nightModeSwitch.isChecked()) {
                                        nightModeSwitch.setChecked(false);
                                        editor.putBoolean("NightMode", false);
                                        editor.apply();
                                    }

                                    editor.putBoolean("DayMode", true);
                                    editor.apply();
                                }
                            } else {

                            // Same steps as the API 23 branch above, without the permission test.
                            if (smartBrightnessSwitch.isChecked()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 110);
                                } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 90);
                                } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 70);
                                } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 30);
                                }
                            }
                            if (autoModeSwitch.isChecked()) {
                                autoModeSwitch.setChecked(false);
                                editor.putBoolean("AutoMode", false);
                                editor.apply();
                            }
                            if (nightModeSwitch.isChecked()) {
                                nightModeSwitch.setChecked(false);
                                editor.putBoolean("NightMode", false);
                                editor.apply();
                            }

                            editor.putBoolean("DayMode", true);
                            editor.apply();
                        }
                            // These puts sit outside the version and permission checks, so
                            // AUTO_PILOT is stored false on every Yes, even when the day change
                            // itself was skipped.
                            editor.putBoolean("AUTO_PILOT", false);
                            editor.apply();

	                        dialog.dismiss();
	                    }
    	                      
    	        });
	        
	        // "No" unchecks the day switch again; its listener's off branch stores DayMode false.
	        builder.setNegativeButton(R.string.no,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
                            dayModeSwitch.setChecked(false);
                            dialog.dismiss();
	                    }
    	                      
    	        });
	 
	    builder.show();
	}
	
	
	
	/**
	 * Night counterpart of showDayModeDialog. It is shown when the night switch is turned on while
	 * autoPilotPending is true. It applies the dimmer night table and clears the auto and day
	 * switches instead of auto and night.
	 */
	protected void showNightModeDialog () {

		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    LayoutInflater mInflater = LayoutInflater.from(getActivity());
	    
	    builder.setView(mInflater.inflate(R.layout.auto_pilot_notify, null));
	    
	           
	        builder.setCancelable(false);
	        
	        builder.setPositiveButton(R.string.yes,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
                            // Cleared first for the same reason as in showDayModeDialog: the auto
                            // switch may be unchecked below, and its listener would otherwise open
                            // another dialog.
                            autoPilotPending = false;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (Settings.System.canWrite(context)) {
                                    // Night table by battery band. For example, batteryPercent
                                    // 15.0 matches the 10 to 19 band and sets 35, where the day
                                    // table gives 50 for the same charge.
                                    if (smartBrightnessSwitch.isChecked()) {
                                        if (batteryPercent >= 70) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 80);
                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 65);
                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);
                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 35);
                                        } else if (batteryPercent <= 9) {
                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                    }
                                    if (autoModeSwitch.isChecked()) {
                                        autoModeSwitch.setChecked(false);
                                        editor.putBoolean("AutoMode", false);
                                        editor.apply();
                                    }
                                    // The day listener's off branch has no dialog, so unchecking
                                    // here only makes it store DayMode false, which the put below
                                    // repeats.
                                    if (dayModeSwitch.isChecked()) {
                                        dayModeSwitch.setChecked(false);
                                        editor.putBoolean("DayMode", false);
                                        editor.apply();
                                    }

                                    editor.putBoolean("NightMode", true);
                                    editor.apply();
                                }
                            } else {

	                        // Same steps as the API 23 branch above, without the permission test.
	                        if (smartBrightnessSwitch.isChecked()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS,80);
                                } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 65);
                                } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 35);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 20);
                                }
                            }
                            if (autoModeSwitch.isChecked()) {
                                autoModeSwitch.setChecked(false);
                                editor.putBoolean("AutoMode", false);
                                editor.apply();
                            }
                            if (dayModeSwitch.isChecked()) {
                                dayModeSwitch.setChecked(false);
                                editor.putBoolean("DayMode", false);
                                editor.apply();
                            }

                            editor.putBoolean("NightMode", true);
                            editor.apply();
                        }
                            // Stored outside the permission check, as in the day dialog, so
                            // AUTO_PILOT becomes false on every Yes.
                            editor.putBoolean("AUTO_PILOT", false);
                            editor.apply();
	                        
	                        dialog.dismiss();
	                    }
    	                      
    	        });
	        
	        builder.setNegativeButton(R.string.no,
    	            new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, final int id) {
	                    	
	                    	// Unchecking runs the night listener's off branch, which stores
	                    	// NightMode false and shows no dialog.
	                    	nightModeSwitch.setChecked(false);

	                    	dialog.dismiss();
	                    }
    	                      
    	        });
	 
	    builder.show();
	}

	
	
	/**
	 * Reads the current hour in the device's default time zone and returns true for hours 8
	 * through 19 inclusive. For example, 19:59 gives hour 19 and counts as day, while 20:00 gives
	 * 20 and does not.
	 */
	protected boolean isDaytime() {

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        // HOUR_OF_DAY is the 24-hour field, so 1 PM reads as 13. The 12-hour HOUR field would read
        // 1, which isNighttime matches.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        return (hour == 8) || (hour == 9) || (hour == 10) || (hour == 11) ||
                (hour == 12) || (hour == 13) || (hour == 14) || (hour == 15)
                || (hour == 16) || (hour == 17) || (hour == 18) || (hour == 19);
    }


    /**
     * Returns true for hours 20 to 23 and 0 to 7, the hours isDaytime rejects, so together the two
     * methods cover all 24 hours. Each call reads the clock again rather than sharing one reading.
     */
    protected boolean isNighttime() {

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        return (hour == 20) || (hour == 21) || (hour == 22) || (hour == 23) ||
                (hour == 0) || (hour == 1) || (hour == 2) || (hour == 3)
                || (hour == 4) || (hour == 5) || (hour == 6) || (hour == 7);
    }

	/**
	 * Application context taken in onCreateView. It is used for the battery query, the content
	 * resolver, the preferences and every canWrite check.
	 */
	Context context;
	/**
	 * Sticky battery broadcast read once when the view is created, or null when none is available.
	 * Battery values therefore do not follow later charge changes while this view is shown.
	 */
	Intent batteryIntent;	
	/**
	 * Content resolver that receives every SCREEN_BRIGHTNESS write made by the listeners and
	 * dialogs.
	 */
	ContentResolver resolver;
	/**
	 * The app-private GlobalPreferences file, holding the AUTO_PILOT, SmartBrightness, AutoMode,
	 * DayMode and NightMode flags.
	 */
	SharedPreferences prefs;
	/**
	 * One editor shared by every listener and dialog. Each put is staged on it and persisted by
	 * the next apply, so a put without its own apply goes out with whichever apply comes next.
	 */
	SharedPreferences.Editor editor;
	
    /**
     * Flags as read from preferences in onCreateView. They only seed the switches and
     * autoPilotPending and are not updated when the switches change.
     */
    boolean autoPilot;
    boolean smartBrightness;
    boolean autoMode;
    boolean dayMode;
    boolean nightMode;
    
	/**
	 * Charge as a percentage, computed once in onCreateView. It is a float compared against the
	 * whole-number band limits of the brightness tables.
	 */
	float batteryPercent;
	/**
	 * Raw level and scale extras from batteryIntent. Both keep their default 0 when the intent is
	 * null.
	 */
	int batteryLevel;
	int batteryScale;
	
	/**
	 * Switches bound to switch1 through switch4. Their checked states are the live state that
	 * every listener and dialog consults when choosing a table or deciding what to clear.
	 */
	Switch smartBrightnessSwitch;
	Switch autoModeSwitch;
	Switch dayModeSwitch;
	Switch nightModeSwitch;

    /**
     * True when AUTO_PILOT was stored true at view creation, until a dialog's Yes clears it. While
     * it is set, turning smart brightness or auto off, or day or night on, opens a confirmation
     * dialog instead of acting directly.
     */
    private boolean autoPilotPending = false;
	

	/**
	 * Builds the view, loads the shared state and wires up the listeners. The order matters:
	 * switches are restored from preferences before any listener is attached, so restoring them
	 * writes neither brightness nor preferences.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Change Activity Title
        getActivity().setTitle(R.string.smart_brightness);
	
		// Inflated without attaching to the container, because the fragment framework attaches the
		// view that onCreateView returns.
		View v = inflater.inflate(R.layout.smart_brightness, container, false);
		
        context = getActivity().getApplicationContext();

		// With a null receiver this returns the current sticky ACTION_BATTERY_CHANGED intent
		// without registering anything, so there is nothing to unregister later.
		batteryIntent = context.registerReceiver(null,
		        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        resolver = context.getContentResolver();

        // MODE_PRIVATE limits the file to this app; any code reading these flags has to open the
        // same file name to see them.
        prefs = context.getSharedPreferences(
                "GlobalPreferences", Context.MODE_PRIVATE);

		// Created once here and reused for every later preference change made from this view.
		editor = prefs.edit();
		
		autoPilot = prefs.getBoolean("AUTO_PILOT", false);
        smartBrightness = prefs.getBoolean("SmartBrightness", false);
        autoMode = prefs.getBoolean("AutoMode", false);
        dayMode = prefs.getBoolean("DayMode", false);
        nightMode = prefs.getBoolean("NightMode", false);
		
		// With no battery intent the level and scale fields keep their default 0.
		if (batteryIntent != null) {
			batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		}
		
		// The cast makes this a float division, so fractions survive. Level 37 on scale 100 gives
		// 37.0, and level 150 on scale 200 gives 75.0.
		batteryPercent = batteryLevel / (float) batteryScale * 100;
		
		smartBrightnessSwitch = v.findViewById(R.id.switch1);
		autoModeSwitch = v.findViewById(R.id.switch2);
		dayModeSwitch = v.findViewById(R.id.switch3);
		nightModeSwitch = v.findViewById(R.id.switch4);
		
		// No listener is attached yet, so these calls only set the visual state. The same
		// setChecked calls after the listeners are attached would run their write paths.
		smartBrightnessSwitch.setChecked(smartBrightness);
		autoModeSwitch.setChecked(autoMode);
		dayModeSwitch.setChecked(dayMode);
		nightModeSwitch.setChecked(nightMode);



        // This only arms the dialogs. AUTO_PILOT itself changes only in the dialogs' Yes handlers.
        if (autoPilot) {
            autoPilotPending = true;
        }
		
		// Turning on applies a brightness that depends on which mode is checked, or picks auto
		// mode when none is. Turning off either asks through showSmartBrightnessDialog or stores
		// SmartBrightness false. The API 23 and older-API branches hold the same logic, with and
		// without the permission test.
		smartBrightnessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // Without write permission, turning on does nothing: no brightness is
                            // written and no flag is stored, while the switch stays checked.
                            if (Settings.System.canWrite(context)) {

                                // With no mode selected, the clock picks the table and auto mode
                                // is switched on as the default.
                                if (!autoModeSwitch.isChecked() && !dayModeSwitch.isChecked() &&
                                        !nightModeSwitch.isChecked()) {

                                    // The day table is used for hours 8 to 19 and the night table
                                    // otherwise. At 22:00 with batteryPercent 80.0, isDaytime is
                                    // false, isNighttime is true, and brightness becomes 80.
                                    if (isDaytime()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 110);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 90);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 70);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }

                                    } else if (isNighttime()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 80);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 65);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 35);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                    }

                                    // This fires the auto listener, which finds smart brightness
                                    // already checked. It writes the same brightness again,
                                    // unchecks day and night if set, and stores AutoMode true
                                    // before the puts below run.
                                    autoModeSwitch.setChecked(true);

                                    // Stored together with SmartBrightness in one apply; the
                                    // AutoMode value matches what the auto listener just stored.
                                    editor.putBoolean("AutoMode", true);
                                    editor.putBoolean("SmartBrightness", true);
                                    editor.apply();

                                } else {

                                    // With a mode already on, brightness follows that mode: auto
                                    // uses the clock, while day and night use their own table.
                                    // Auto is tested first, then day, then night, so only the
                                    // first checked one applies.
                                    if (autoModeSwitch.isChecked()) {

                                        if (isDaytime()) {

                                            if (batteryPercent >= 70) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 110);

                                            } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 90);

                                            } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 70);

                                            } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 50);

                                            } else if (batteryPercent <= 9) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 30);
                                            }

                                        } else if (isNighttime()) {

                                            if (batteryPercent >= 70) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 80);

                                            } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 65);

                                            } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 50);

                                            } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 35);

                                            } else if (batteryPercent <= 9) {

                                                Settings.System.putInt(resolver,
                                                        Settings.System.SCREEN_BRIGHTNESS, 20);
                                            }
                                        }

                                    } else if (dayModeSwitch.isChecked()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 110);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 90);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 70);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }

                                    } else if (nightModeSwitch.isChecked()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 80);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 65);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 35);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                    }

                                    // Only SmartBrightness is stored here; the mode switches and
                                    // their flags are left as they are.
                                    editor.putBoolean("SmartBrightness", true);
                                    editor.apply();
                                }
                            }

                        } else {

                            // The same logic as the API 23 branch, without the permission test.
                            if (!autoModeSwitch.isChecked() && !dayModeSwitch.isChecked() &&
                                    !nightModeSwitch.isChecked()) {

                                if (isDaytime()) {

                                    if (batteryPercent >= 70) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 110);

                                    } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 90);

                                    } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 70);

                                    } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 50);

                                    } else if (batteryPercent <= 9) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 30);
                                    }

                                } else if (isNighttime()) {

                                    if (batteryPercent >= 70) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 80);

                                    } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 65);

                                    } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 50);

                                    } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 35);

                                    } else if (batteryPercent <= 9) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 20);
                                    }
                                }

                                autoModeSwitch.setChecked(true);

                                editor.putBoolean("AutoMode", true);
                                editor.putBoolean("SmartBrightness", true);
                                editor.apply();

                            } else {

                                if (autoModeSwitch.isChecked()) {

                                    if (isDaytime()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 110);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 90);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 70);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }

                                    } else if (isNighttime()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 80);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 65);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 35);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                    }

                                } else if (dayModeSwitch.isChecked()) {

                                    if (batteryPercent >= 70) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 110);

                                    } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 90);

                                    } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 70);

                                    } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 50);

                                    } else if (batteryPercent <= 9) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 30);
                                    }

                                } else if (nightModeSwitch.isChecked()) {

                                    if (batteryPercent >= 70) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 80);

                                    } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 65);

                                    } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 50);

                                    } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 35);

                                    } else if (batteryPercent <= 9) {

                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 20);
                                    }
                                }

                                editor.putBoolean("SmartBrightness", true);
                                editor.apply();
                            }
                        }
				} else {

                    // Turning off while autoPilotPending is set asks first. SmartBrightness is
                    // then stored by the dialog's Yes handler, or the switch is checked again by
                    // No.
                    if (autoPilotPending) {
                        showSmartBrightnessDialog();
                    } else {
                        // Turning off only stores the flag; the last brightness written stays in
                        // effect.
                        editor.putBoolean("SmartBrightness", false);
                        editor.apply();
                    }
                }
			}
		});
		
		// Turning on writes a clock-based brightness when smart brightness is checked, unchecks
		// day and night, and stores AutoMode true. Turning off asks through showAutoModeDialog
		// while autoPilotPending is set, and otherwise stores AutoMode false.
		autoModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if (Settings.System.canWrite(context)) {
                                // Without smart brightness, auto mode writes no brightness; it
                                // only clears the other modes and stores its flag.
                                if (smartBrightnessSwitch.isChecked()) {

                                    if (isDaytime()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 110);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 90);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 70);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }

                                    } else if (isNighttime()) {

                                        if (batteryPercent >= 70) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 80);

                                        } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 65);

                                        } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 50);

                                        } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 35);

                                        } else if (batteryPercent <= 9) {

                                            Settings.System.putInt(resolver,
                                                    Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                    }
                                }

                                // Unchecking day or night fires their off branches, which store
                                // the false flags as well. Neither branch opens a dialog, so this
                                // works whatever autoPilotPending holds.
                                if (dayModeSwitch.isChecked()) {
                                    dayModeSwitch.setChecked(false);
                                    editor.putBoolean("DayMode", false);
                                    editor.apply();
                                }
                                if (nightModeSwitch.isChecked()) {
                                    nightModeSwitch.setChecked(false);
                                    editor.putBoolean("NightMode", false);
                                    editor.apply();
                                }

                                // Stored after the other modes have been cleared, and only when
                                // the permission check passed.
                                editor.putBoolean("AutoMode", true);
                                editor.apply();
                            }
                        } else {

                        // The same steps as the API 23 branch, without the permission test.
                        if (smartBrightnessSwitch.isChecked()) {

                            if (isDaytime()) {

                                if (batteryPercent >= 70) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 110);

                                } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 90);

                                } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 70);

                                } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);

                                } else if (batteryPercent <= 9) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 30);
                                }

                            } else if (isNighttime()) {

                                if (batteryPercent >= 70) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 80);

                                } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 65);

                                } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);

                                } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 35);

                                } else if (batteryPercent <= 9) {

                                    Settings.System.putInt(resolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 20);
                                }
                            }
                        }

                        if (dayModeSwitch.isChecked()) {
                            dayModeSwitch.setChecked(false);
                            editor.putBoolean("DayMode", false);
                            editor.apply();
                        }
                            if (nightModeSwitch.isChecked()) {
                            nightModeSwitch.setChecked(false);
                            editor.putBoolean("NightMode", false);
                            editor.apply();
                        }

                            editor.putBoolean("AutoMode", true);
                            editor.apply();
                    }
                } else {

                    // Asks first while autoPilotPending is set, and AutoMode is then stored by the
                    // dialog. Otherwise the flag is stored here, and the last brightness stays in
                    // effect.
                    if (autoPilotPending) {
                        showAutoModeDialog();
                    } else {
                        editor.putBoolean("AutoMode", false);
                        editor.apply();
                    }
                }
			}
		});
		
		// Turning on opens showDayModeDialog while autoPilotPending is set; otherwise it applies
		// the day table, unchecks auto and night, and stores DayMode true. Turning off only stores
		// DayMode false and never asks, which the auto and night paths rely on when they uncheck
		// this switch.
		dayModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					
					// The switch is already checked when the dialog opens. The dialog either
					// completes the day change or unchecks the switch again.
					if (autoPilotPending) {
						showDayModeDialog();
					} else {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if (Settings.System.canWrite(context)) {
                                // Day table by battery band, ignoring the clock. For example,
                                // batteryPercent 8.0 passes only the last test and sets 30.
                                if (smartBrightnessSwitch.isChecked()) {
                                    if (batteryPercent >= 70) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 110);
                                    } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 90);
                                    } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 70);
                                    } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 50);
                                    } else if (batteryPercent <= 9) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 30);
                                    }
                                }

                                // Unchecking auto fires its off branch. This path runs only with
                                // autoPilotPending false, so that branch stores AutoMode false
                                // instead of opening a dialog.
                                if (autoModeSwitch.isChecked()) {
                                    autoModeSwitch.setChecked(false);
                                    editor.putBoolean("AutoMode", false);
                                    editor.apply();
                                }
                                if (nightModeSwitch.isChecked()) {
                                    nightModeSwitch.setChecked(false);
                                    editor.putBoolean("NightMode", false);
                                    editor.apply();
                                }

                                editor.putBoolean("DayMode", true);
                                editor.apply();
                            }
                        } else {

                        // The same steps as the API 23 branch, without the permission test.
                        if (smartBrightnessSwitch.isChecked()) {

                            if (batteryPercent >= 70) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 110);
                            } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 90);
                            } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 70);
                            } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 30);
                            }
                        }

                            if (autoModeSwitch.isChecked()) {
                                autoModeSwitch.setChecked(false);
                                editor.putBoolean("AutoMode", false);
                                editor.apply();
                            }
                            if (nightModeSwitch.isChecked()) {
                                nightModeSwitch.setChecked(false);
                                editor.putBoolean("NightMode", false);
                                editor.apply();
                            }

                            editor.putBoolean("DayMode", true);
                            editor.apply();
                    }
                    }
                } else {
                    // Reached from a direct toggle and also when the auto or night path unchecks
                    // this switch.
                    editor.putBoolean("DayMode", false);
                    editor.apply();
                }
			}
		});
		
		// Works like the day listener, but uses the night table and clears auto and day instead of
		// auto and night.
		nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					
					if (autoPilotPending) {
						showNightModeDialog();
					} else {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            if (Settings.System.canWrite(context)) {
                                // Night table by battery band, giving 80, 65, 50, 35 or 20 from
                                // highest to lowest charge.
                                if (smartBrightnessSwitch.isChecked()) {
                                    if (batteryPercent >= 70) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 80);
                                    } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 65);
                                    } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 50);
                                    } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 35);
                                    } else if (batteryPercent <= 9) {
                                        Settings.System.putInt(resolver,
                                                Settings.System.SCREEN_BRIGHTNESS, 20);
                                    }
                                }

                                if (autoModeSwitch.isChecked()) {
                                    autoModeSwitch.setChecked(false);
                                    editor.putBoolean("AutoMode", false);
                                    editor.apply();
                                }
                                // The day listener's off branch stores DayMode false as well, so
                                // the put here repeats that value.
                                if (dayModeSwitch.isChecked()) {
                                    dayModeSwitch.setChecked(false);
                                    editor.putBoolean("DayMode", false);
                                    editor.apply();
                                }

                                editor.putBoolean("NightMode", true);
                                editor.apply();
                            }
                        } else {

                        if (smartBrightnessSwitch.isChecked()) {

                            if (batteryPercent >= 70) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 80);
                            } else if ((batteryPercent >= 50) && (batteryPercent <= 69)) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 65);
                            } else if ((batteryPercent >= 20) && (batteryPercent <= 49)) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if ((batteryPercent >= 10) && (batteryPercent <= 19)) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 35);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(resolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 20);
                            }
                        }

                            if (autoModeSwitch.isChecked()) {
                                autoModeSwitch.setChecked(false);
                                editor.putBoolean("AutoMode", false);
                                editor.apply();
                            }
                            if (dayModeSwitch.isChecked()) {
                                dayModeSwitch.setChecked(false);
                                editor.putBoolean("DayMode", false);
                                editor.apply();
                            }

                            editor.putBoolean("NightMode", true);
                            editor.apply();
                    }
                    }
                } else {
                    // Reached from a direct toggle and when the auto or day path unchecks this
                    // switch; no dialog is shown either way.
                    editor.putBoolean("NightMode", false);
                    editor.apply();
                }
			}
		});
		
		// Returned with all four listeners attached, so any setChecked call from now on runs them.
		return v;
	}
}
