/*
 * Shows the charging optimisation screen; tapping its card replaces the host's fragmentHolder
 * content with PowerChargingFragment.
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

public class ChargingOptimizeFragment extends Fragment {
    FragmentTransaction transaction;
    Fragment fragment;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.charging_optimize);
        View inflatedView = inflater.inflate(R.layout.charging_optimize, container, false);
        // The transaction is begun when the view is built and committed from the card's click
        // handler, which then begins the next, so a second tap before the screen changes commits
        // a transaction of its own.
        transaction = getFragmentManager().beginTransaction();
        CardView firstCard = inflatedView.findViewById(R.id.cardView);
        firstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment = new PowerChargingFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                // Adding to the back stack lets back return to this screen.
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        return inflatedView;
    }
}
