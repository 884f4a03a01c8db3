/*
 * Lists the hibernated apps, those stored as true in ApplicationHibernatorChosenApps. Ticking one
 * marks it in ApplicationHibernatorChooser: the hibernator service then leaves it alone, and
 * TuningDetailFragmentE lists it again until its button clears the marks.
 */
package exa.pro.connectivity;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import exa.pro.callback.PermissionCallback;
import exa.pro.ubs.r.R;

/**
 * Acts as the adapter's PermissionCallback, so every check box reads and writes the
 * ApplicationHibernatorChooser marks through this fragment.
 */
public class TuningDetailFragmentB extends Fragment implements PermissionCallback {
    Context context;
    ListView listView;
    List<AppEntry> apps;
    AppListAdapter adapter;
    SharedPreferences chosenPrefs;
    /**
     * Holds a mark as true under the package name; an unmarked package has no key at all, not a
     * stored false.
     */
    SharedPreferences chooserPrefs;
    /**
     * One editor on chooserPrefs, shared by row clicks, onGranted and onDenied.
     */
    SharedPreferences.Editor editor;

    /**
     * Walks every installed package and keeps only those stored as true in chosenPrefs; loading
     * each label and icon is slow, so this runs from the background task. It also replaces the
     * apps field.
     */
    private List<AppEntry> loadHibernatedApps() {
        apps = new ArrayList<AppEntry>();
        PackageManager packageManager = context.getPackageManager();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            String packageName = packageInfo.applicationInfo.packageName;
            if (chosenPrefs.getBoolean(packageName, false)) {
                apps.add(new AppEntry(packageInfo.applicationInfo.loadLabel(packageManager).toString(), packageName,
                        packageInfo.applicationInfo.loadIcon(packageManager)));
            }
        }
        return apps;
    }

    /**
     * Builds the whole adapter off the UI thread; onPostExecute then runs on the UI thread, where
     * the list may be touched.
     */
    private class LoadHibernatedAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            adapter = new AppListAdapter(TuningDetailFragmentB.this, loadHibernatedApps());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the user left the screen before loading finished, the adapter is dropped rather
            // than set on a list that is no longer shown.
            if (isVisible()) {
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.hibernated_apps);
        View view = inflater.inflate(R.layout.application_hibernator_b, container, false);
        // The application context is kept, so the background load holds no reference to the
        // activity.
        context = getActivity().getApplicationContext();
        listView = view.findViewById(R.id.listView);
        chosenPrefs = context.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
        chooserPrefs = context.getSharedPreferences("ApplicationHibernatorChooser", Context.MODE_PRIVATE);
        // One editor for the fragment's life; each change is applied at once, so no edit waits for
        // a later commit.
        editor = chooserPrefs.edit();

        // Toggles the row's check box, whose listener marks or unmarks the package.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flipping the box fires the adapter's listener, which calls onGranted or onDenied
                // for that row's package.
                CheckBox cb = view.findViewById(R.id.checkBox);
                cb.setChecked(!cb.isChecked());
            }
        });
        new LoadHibernatedAppsTask().execute();
        return view;
    }

    @Override
    public void onGranted(String packageName) {
        editor.putBoolean(packageName, true);
        editor.apply();
    }

    @Override
    public void onDenied(String packageName) {
        // Removing the key, rather than storing false, leaves isAllowed to fall back to its false
        // default.
        editor.remove(packageName);
        editor.apply();
    }

    @Override
    public boolean isAllowed(String packageName) {
        // A package that was never marked reads as false, so its box starts unticked.
        return chooserPrefs.getBoolean(packageName, false);
    }
}
