/*
 * The about menu's licence page: the notices of the libraries that the app ships.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.ubs.r.R;

public class LicenseFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.license);
        return inflater.inflate(R.layout.license, container, false);
    }
}
