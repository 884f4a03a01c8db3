/*
 * Smart Sync: master sync stays on for one chosen interval (SmartSyncTimer2) and off for the other
 * (SmartSyncTimer), in turns, through the two SmartSync receivers' alarms.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import app.power.processor.SmartSyncProcessor_Disable;
import app.power.processor.SmartSyncProcessor_Enable;
import exa.pro.ubs.r.R;

public class SmartSettingSecondFragment extends Fragment {
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Both receivers are plain objects here, used only to call scheduleSync and cancelSync; they
     * are never registered.
     */
    SmartSyncProcessor_Disable smartSyncDisable;
    SmartSyncProcessor_Enable smartSyncEnable;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.smart_sync);
        View inflatedView = inflater.inflate(R.layout.smart_sync, container, false);
        // The application context builds the alarms' PendingIntents, which stay armed after this
        // screen is gone.
        context = getActivity().getApplicationContext();
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        smartSyncDisable = new SmartSyncProcessor_Disable();
        smartSyncEnable = new SmartSyncProcessor_Enable();

        Switch smartSyncSwitch = inflatedView.findViewById(R.id.switch1);
        smartSyncSwitch.setChecked(prefs.getBoolean("SmartSync", false));
        smartSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored before scheduling, because scheduleSync reads SmartSync from the same
                // preferences and arms nothing while it is false; apply() updates the in-memory
                // value at once, so the read sees true.
                prefsEditor.putBoolean("SmartSync", isChecked).apply();
                // UBSPOptimizer cancels both alarms on destroy while this is set.
                context.getSharedPreferences("SmartSyncSwitcher", Context.MODE_PRIVATE).edit()
                        .putBoolean("SmartSyncSwitcher", isChecked).apply();
                if (isChecked) {
                    // Starts the cycle from the current state, as UBSPOptimizer does.
                    if (ContentResolver.getMasterSyncAutomatically()) {
                        // Sync is on now, so the disable side turns it off and arms its alarm for
                        // the SmartSyncTimer delay; when that fires it hands over to the enable
                        // side.
                        smartSyncDisable.scheduleSync(context);
                    } else {
                        smartSyncEnable.scheduleSync(context);
                    }
                } else {
                    // Both are cancelled because either side may hold the pending alarm, depending
                    // on where the cycle stood.
                    smartSyncDisable.cancelSync(context);
                    smartSyncEnable.cancelSync(context);
                }
            }
        });

        // spinner1 picks how long sync stays on, spinner2 how long it stays off.
        bindInterval((Spinner) inflatedView.findViewById(R.id.spinner1), "SmartSyncTimer2");
        bindInterval((Spinner) inflatedView.findViewById(R.id.spinner2), "SmartSyncTimer");
        return inflatedView;
    }

    /**
     * The choice's position is the stored index into the receivers' 13 delays.
     */
    private void bindInterval(Spinner interval, final String key) {
        // A missing key selects position 0, the 5-minute delay. Changing the choice does not
        // re-arm an alarm already set; the new delay is read at the next scheduleSync.
        interval.setSelection(prefs.getInt(key, 0));
        interval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored as given; on the disable side an index past the table's
                // last entry arms nothing.
                prefsEditor.putInt(key, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
