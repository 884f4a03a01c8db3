/*
 * Shows the others screen with two cards. Each card opens its own detail fragment in the host's
 * fragmentHolder and adds it to the back stack, so back returns here.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.connectivity.CoreTuningFragment;
import exa.pro.connectivity.TuningDetailFragmentE;
import exa.pro.ubs.r.R;

public class AboutFragment2 extends Fragment {
    FragmentTransaction transaction;
    Fragment fragment;
    CardView firstCard;
    CardView secondCard;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.others);
        View inflatedView = inflater.inflate(R.layout.others, container, false);
        // A transaction is begun when the view is built; whichever card is tapped fills it with a
        // replace, commits it and begins the next, so a second tap before the screen changes
        // commits a transaction of its own.
        transaction = getFragmentManager().beginTransaction();
        firstCard = inflatedView.findViewById(R.id.cardView);
        secondCard = inflatedView.findViewById(R.id.cardView2);
        firstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment = new CoreTuningFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        secondCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the first card; only the target changes, to
                // TuningDetailFragmentE.
                fragment = new TuningDetailFragmentE();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        return inflatedView;
    }
}
