/*
 * The home screen: each card opens its section in the host's fragmentHolder and puts the change
 * on the back stack, so back returns here.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.ubs.r.R;

public class DashboardFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The title is set on every view creation, so it comes back when the back stack returns
        // here from a section.
        getActivity().setTitle(R.string.app_name);
        View inflatedView = inflater.inflate(R.layout.dashboard, container, false);
        // Each card's click is wired to the section fragment's class; the fragment itself is made
        // only when the card is tapped.
        openOnClick(inflatedView, R.id.smartSettingsCard, ProfileFragment.class);
        openOnClick(inflatedView, R.id.chargingOptimizeCard, ChargingOptimizeFragment.class);
        openOnClick(inflatedView, R.id.extraOptimizationCard, ExtraOptimizationFragment.class);
        openOnClick(inflatedView, R.id.othersCard, AboutFragment2.class);
        openOnClick(inflatedView, R.id.aboutCard, AboutFragment.class);
        return inflatedView;
    }

    /**
     * Each tap builds a fresh fragment from the class name, so a section keeps no state between
     * visits; Fragment.instantiate needs a public no-argument constructor on it.
     */
    private void openOnClick(View inflatedView, int cardId, final Class<? extends Fragment> section) {
        CardView card = inflatedView.findViewById(cardId);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentHolder, Fragment.instantiate(getActivity(), section.getName()));
                // A null back stack name is enough, since back only has to pop the latest replace
                // to show the dashboard again.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }
}
