/*
 * Shows the about screen in the host's fragmentHolder and adds an options menu whose license entry
 * swaps in LicenseFragment.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import exa.pro.ubs.r.R;

public class AboutFragment extends Fragment {
    FragmentTransaction transaction;
    Fragment fragment;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.about_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.about);
        // Without this flag onCreateOptionsMenu is never called, so the about_menu items would not
        // appear.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.license:
                transaction = getFragmentManager().beginTransaction();
                fragment = new LicenseFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                // Putting the swap on the back stack lets the back button return to this about
                // screen.
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
        // Whether or not the item was handled above, it is passed on and the superclass result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
