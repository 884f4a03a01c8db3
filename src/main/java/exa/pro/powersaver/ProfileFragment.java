/*
 * Shows the smart settings screen: ten cards open setting fragments in the host's fragmentHolder,
 * and a ViewFlipper page is chosen from a background check made through the libsuperuser library.
 * RootCheckTask runs once when the view is built and flips forward on a true result.
 * RootChangeTask runs on every resume and compares a fresh result with the stored one to flip back
 * or forward. The three static flags carry that state across fragment instances in the same
 * process, so a rebuilt fragment still knows the last result.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import eu.chainfire.libsuperuser.Shell;

import exa.pro.extra.ExtraSettingFirstFragment;
import exa.pro.extra.ExtraSettingSecondFragment;
import exa.pro.ubs.r.R;

public class ProfileFragment extends Fragment {
    /**
     * Last known check result; set by both tasks, and static so it survives the fragment being
     * recreated.
     */
    private static boolean rootDetected = false;
    /**
     * Set in the background when the check turns false while rootDetected is true; cleared only
     * after the backward flip is shown.
     */
    private static boolean rootLost = false;
    /**
     * Set in the background when the check turns true while rootDetected is false, and then
     * triggers a forward flip.
     */
    private static boolean rootGained = false;
    ViewFlipper flipper;
    FragmentTransaction transaction;
    Fragment fragment;
    CardView firstCard;
    CardView secondCard;
    CardView thirdCard;
    CardView fourthCard;
    CardView fifthCard;
    CardView sixthCard;
    CardView seventhCard;
    CardView eighthCard;
    CardView ninthCard;
    CardView tenthCard;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.smart_settings);
        View inflatedView = inflater.inflate(R.layout.smart_settings, container, false);
        // A transaction is begun here for the ten card handlers below; the tapped card fills it
        // with a replace, commits it and begins the next, so a second tap before the screen
        // changes commits a transaction of its own.
        transaction = getFragmentManager().beginTransaction();
        flipper = inflatedView.findViewById(R.id.viewFlipper);
        firstCard = inflatedView.findViewById(R.id.cardView);
        secondCard = inflatedView.findViewById(R.id.cardView2);
        thirdCard = inflatedView.findViewById(R.id.cardView3);
        fourthCard = inflatedView.findViewById(R.id.cardView4);

        // In the second set of ids, 001 to 006, the first two open the extra settings fragments
        // and the other four reuse the four smart setting fragments of the first set.
        fifthCard = inflatedView.findViewById(R.id.cardView001);
        sixthCard = inflatedView.findViewById(R.id.cardView002);
        seventhCard = inflatedView.findViewById(R.id.cardView003);
        eighthCard = inflatedView.findViewById(R.id.cardView004);
        ninthCard = inflatedView.findViewById(R.id.cardView005);
        tenthCard = inflatedView.findViewById(R.id.cardView006);

        firstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartSettingFirstFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        secondCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartSettingSecondFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        thirdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartSettingThirdFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        fourthCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartBrightnessFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        fifthCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new ExtraSettingFirstFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        sixthCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new ExtraSettingSecondFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        seventhCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartSettingFirstFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        eighthCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartSettingSecondFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        ninthCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartSettingThirdFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        tenthCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SmartBrightnessFragment();
                transaction.replace(R.id.fragmentHolder, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                transaction = getFragmentManager().beginTransaction();
            }
        });

        // Started before onResume queues RootChangeTask; with AsyncTask's default serial executor
        // this background step runs first, so the change task compares against a rootDetected
        // already set here.
        new RootCheckTask().execute();
        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, where it finds no change when the two results
        // agree.
        new RootChangeTask().execute();
    }

    // Flips to the next page once superuser access is found.
    private class RootCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only sets the flag; a false result leaves rootDetected as it was, so a true value
            // from an earlier instance stays.
            if (Shell.SU.available()) {
                rootDetected = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The flipper is touched only while the fragment is visible; otherwise the flag stays
            // recorded and no page changes.
            if (isVisible()) {
                if (rootDetected) {
                    flipper.showNext();
                }
            }
        }
    }

    // Flips the page back or forward when superuser access was lost or gained since the last check.
    private class RootChangeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: with rootDetected true from an earlier check and this call now false,
            // rootLost becomes true; onPostExecute then clears both flags and shows the previous
            // page.
            if (!Shell.SU.available()) {
                if (rootDetected) {
                    rootLost = true;
                }
            } else {
                if (!rootDetected) {
                    rootGained = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isVisible()) {
                // Lost is tested first, so when both flags are set only the backward flip happens.
                // If the fragment is not visible, rootLost stays true and is acted on at a later
                // visible resume.
                if (rootLost) {
                    rootDetected = false;
                    rootLost = false;
                    flipper.showPrevious();
                } else if (rootGained) {
                    rootDetected = true;
                    rootGained = false;
                    flipper.showNext();
                }
            }
        }
    }
}
