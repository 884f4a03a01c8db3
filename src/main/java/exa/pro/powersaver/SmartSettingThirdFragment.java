/*
 * Smart Sound: turns the chosen sounds down at screen-off (PowerStateReceiver2) and gives them
 * back at unlock (SoundStateProcessor).
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.ubs.r.R;

public class SmartSettingThirdFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.smart_sound);
        View inflatedView = inflater.inflate(R.layout.smart_sound, container, false);
        SettingSwitch.bind(inflatedView, R.id.switch1, "SmartSound");
        SettingSwitch.bind(inflatedView, R.id.switch2, "MuteSystemSound");
        SettingSwitch.bind(inflatedView, R.id.switch3, "MuteNotificationSound");
        return inflatedView;
    }
}
