/*
 * Smart Wifi: turns Wi-Fi off at screen-off and back on at unlock (PowerStateReceiver2), keeping a
 * connected Wi-Fi on under Wi-Fi protection.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.ubs.r.R;

public class SmartSettingFirstFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.smart_wifi);
        View inflatedView = inflater.inflate(R.layout.smart_wifi, container, false);
        SettingSwitch.bind(inflatedView, R.id.switch1, "SmartWifi");
        SettingSwitch.bind(inflatedView, R.id.switch2, "TurnOnWifi");
        SettingSwitch.bind(inflatedView, R.id.switch3, "TurnOffWifi");
        SettingSwitch.bind(inflatedView, R.id.switch4, "WifiProtection");
        return inflatedView;
    }
}
