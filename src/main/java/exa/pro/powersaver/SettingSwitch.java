package exa.pro.powersaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Ties a settings screen's switch to its GlobalPreferences key: the switch shows the stored value,
 * and each change is stored with apply().
 */
public class SettingSwitch {

    public static Switch bind(View view, int switchId, final String key) {
        SharedPreferences prefs = view.getContext().getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        Switch setting = view.findViewById(switchId);
        setting.setChecked(prefs.getBoolean(key, false));
        setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean(key, isChecked).apply();
            }
        });
        return setting;
    }
}
