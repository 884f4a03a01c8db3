/*
 * ROM Optimize: at boot, with root, ROMOptimize runs the optimize script and fstrim.
 */
package exa.pro.extra;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.powersaver.SettingSwitch;
import exa.pro.ubs.r.R;

public class ExtraSettingFirstFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.rom_optimize);
        View inflatedView = inflater.inflate(R.layout.rom_optimize, container, false);
        // SettingSwitch shows the stored ROMOptimize value and writes each toggle to
        // GlobalPreferences with apply(); the screen does no other work, so the flag takes effect
        // only where other code reads it.
        SettingSwitch.bind(inflatedView, R.id.switch1, "ROMOptimize");
        return inflatedView;
    }
}
