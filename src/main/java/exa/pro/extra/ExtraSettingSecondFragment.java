/*
 * Lightning Charge: while charging, the power-save governor is held (LightningChargeActivate); on
 * unplug the saved core mode comes back (LightningChargeDeactivate).
 */
package exa.pro.extra;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.powersaver.SettingSwitch;
import exa.pro.ubs.r.R;

public class ExtraSettingSecondFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.lightning_charge);
        View inflatedView = inflater.inflate(R.layout.lightning_charge, container, false);
        SettingSwitch.bind(inflatedView, R.id.switch1, "LightningCharge");
        return inflatedView;
    }
}
