/*
 * Lets the user tick installed apps in a list. Each ticked package name is stored as true in the
 * ApplicationHibernatorChosenApps preferences and removed again when unticked. Every resume runs a
 * root check on a background thread: with root, another background task loads the user or system
 * app list and hands an AppListAdapter back to the UI thread; without it, a toast is shown and the
 * fragment is replaced by DashboardFragment. onCreateView must run before any task starts, because
 * the tasks read the context, preference and list fields it sets. The swap menu item switches
 * between user and system mode, behind a one-time agreement dialog. The floating button clears
 * chooser flags and moves on to TuningDetailFragmentB.
 */
package exa.pro.connectivity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import eu.chainfire.libsuperuser.Application;
import eu.chainfire.libsuperuser.Shell;

import exa.pro.callback.PermissionCallback;
import exa.pro.powersaver.DashboardFragment;
import exa.pro.ubs.r.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TuningDetailFragmentE extends Fragment implements PermissionCallback {
	
	/**
	 * Static, so every instance shares it. Only RootCheckTask sets it to true, and onPause sets it
	 * back to false, so each resume must prove root again.
	 */
	private static boolean rootGranted = false;
	boolean systemWarningShown;
	/**
	 * True from onCreateView until the user agrees to the system warning; while it is true, the
	 * swap item opens the dialog instead of loading system apps.
	 */
	private boolean warningPending;
	
	Context context;
	ListView listView;
	/**
	 * False lists user apps and true lists system apps. It survives pause, so RootCheckTask
	 * reloads whichever list was last shown.
	 */
	protected boolean systemMode = false;
	/**
	 * Replaced on every loader run. Row clicks index it by position, so it has to be the same list
	 * the current adapter was built from.
	 */
	List<AppEntry> apps;
	AppListAdapter adapter;
	FloatingActionButton fab;

	/**
	 * globalPrefs holds SystemAppDialog, chosenPrefs maps ticked package names to true, and
	 * chooserPrefs holds per-package true flags that keep a package listed even when it is already
	 * chosen.
	 */
	SharedPreferences globalPrefs;
	SharedPreferences chosenPrefs;
	SharedPreferences chooserPrefs;
	/**
	 * One editor on chosenPrefs, shared by row clicks, onGranted and onDenied; each change is
	 * applied right away.
	 */
	SharedPreferences.Editor editor;
	
	Fragment fragment;
	FragmentTransaction transaction;
	
	/**
	 * A package counts as a system app when the FLAG_SYSTEM bit is set in its application flags.
	 */
	private boolean isSystemApp(PackageInfo pkgInfo) {
	    return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
	
	/**
	 * Resolves every activity that answers MAIN with the HOME category and returns true when one
	 * belongs to packageName. The query runs anew for each package tested.
	 */
	private boolean isLauncher(Context context, String packageName) {
	    final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
	    launcherIntent.addCategory(Intent.CATEGORY_HOME);
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> apps = pm.queryIntentActivities(launcherIntent, 0);
	    if (apps == null || apps.isEmpty()) {
	        return false;
	    }
	    for (ResolveInfo app : apps) {
	        if (packageName.equals(app.activityInfo.packageName)) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Builds the user-mode list. It keeps only non-system packages that are neither home launchers
	 * nor active device admins, and then filters them by the chooser and chosen flags.
	 */
	private List<AppEntry> loadUserApps() {
		apps = new ArrayList<AppEntry>();
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		// The comparator orders packages by their loaded display labels, so sorting before the
		// filter leaves the adapter list in label order.
		final PackageItemInfo.DisplayNameComparator comparator = new PackageItemInfo.DisplayNameComparator(context.getPackageManager());
	    Collections.sort(packs, new Comparator<PackageInfo>() 
	    {
	        @Override
	        public int compare(PackageInfo lhs, PackageInfo rhs) 
	        {
	            return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
	        }
	    });
		for(int i=0; i < packs.size(); i++) {
			PackageInfo packageInfo = packs.get(i);
			if  ((!isSystemApp(packageInfo)) && (!isLauncher(context, packageInfo.applicationInfo.packageName))  
					&& (!isDeviceAdmin(context,packageInfo.applicationInfo.packageName))) {
				// A chooser flag wins over chosen state. For example, package P with chooser
				// P=true is listed even if chosen P=true, while package Q with no chooser flag and
				// chosen Q=true is hidden.
				if (isInChooser(packageInfo.applicationInfo.packageName)) {
					// The package named exa.pro.ubs.r, the same package as the imported R class,
					// is never listed in either branch.
					if (packageInfo.applicationInfo.packageName.equals("exa.pro.ubs.r")) {
						// Exception
					} else {
						String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
						String packageName = packageInfo.applicationInfo.packageName;
						Drawable appIcon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
						apps.add(new AppEntry(appName, packageName, appIcon));
					}
				} else {
					// Without a chooser flag, a package with chosen=true is skipped; a missing or
					// false chosen entry lets it through.
					if (isAllowed(packageInfo.applicationInfo.packageName)) {
						// Already chosen
					} else {
						if (packageInfo.applicationInfo.packageName.equals("exa.pro.ubs.r")) {
							// Exception
						} else {
							String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
							String packageName = packageInfo.applicationInfo.packageName;
							Drawable appIcon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
							apps.add(new AppEntry(appName, packageName, appIcon));
						}
					}
				}
			}
		}
		return apps;
	}
	
	/**
	 * Same flow as loadUserApps but keeps only FLAG_SYSTEM packages. A fixed set of package names
	 * is also never listed.
	 */
	private List<AppEntry> loadSystemApps() {
		apps = new ArrayList<AppEntry>();
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		final PackageItemInfo.DisplayNameComparator comparator = new PackageItemInfo.DisplayNameComparator(context.getPackageManager());
		Collections.sort(packs, new Comparator<PackageInfo>() {
	        @Override
	        public int compare(PackageInfo lhs, PackageInfo rhs) 
	        {
	            return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
	        }
	    });
		for(int i=0; i < packs.size(); i++) {
			PackageInfo packageInfo = packs.get(i);
			if  ((isSystemApp(packageInfo)) && (!isLauncher(context, packageInfo.applicationInfo.packageName))  
					&& (!isDeviceAdmin(context,packageInfo.applicationInfo.packageName))) {
				if (isInChooser(packageInfo.applicationInfo.packageName)) {
					// The names in this chain are never listed, whatever their chooser state. A
					// name added here must also go into the matching chain in the else branch
					// below, or it still shows when it is neither chosen nor flagged.
					if (packageInfo.applicationInfo.packageName.equals("exa.pro.ubs.r")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("android")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.systemui")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.shell")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.externalstorage")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.proxyhandler")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.pacprocessor")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.certinstaller")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.keychain")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.dreams.basic")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.documentsui")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.inputdevices")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.vpndialogs")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.providers.downloads")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.location.fused")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.statementservice")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.android.defcontainer")) {
						// Exception
					} else if (packageInfo.applicationInfo.packageName.equals("com.google.android.packageinstaller")) {
						// Exception
					} else {
						String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
						String packageName = packageInfo.applicationInfo.packageName;
						Drawable appIcon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
						apps.add(new AppEntry(appName, packageName, appIcon));
					}
				} else {
					// A chosen system package without a chooser flag stays hidden, as in user
					// mode.
					if (isAllowed(packageInfo.applicationInfo.packageName)) {
						// Already chosen
					} else {
						if (packageInfo.applicationInfo.packageName.equals("exa.pro.ubs.r")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("android")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.systemui")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.shell")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.externalstorage")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.proxyhandler")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.pacprocessor")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.certinstaller")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.keychain")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.dreams.basic")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.documentsui")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.inputdevices")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.vpndialogs")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.providers.downloads")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.location.fused")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.statementservice")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.android.defcontainer")) {
							// Exception
						} else if (packageInfo.applicationInfo.packageName.equals("com.google.android.packageinstaller")) {
							// Exception
						} else {
							String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
							String packageName = packageInfo.applicationInfo.packageName;
							Drawable appIcon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
							apps.add(new AppEntry(appName, packageName, appIcon));
						}
					}
				}
			}
		}
		return apps;
	}
	
    /**
     * Checks for root off the main thread, then picks the next step on the UI thread.
     */
    private class RootCheckTask extends AsyncTask<Void, Void, Void> {
    	
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
        	// available() starts a shell process, so it runs here rather than on the main thread.
        	// It only ever sets the flag to true; false comes from the initial value or from
        	// onPause.
        	if (Shell.SU.available()) {
        		rootGranted = true;
            } else {
            	// Toast is shown in onRootChecked
            }
			return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	// onPostExecute runs on the UI thread, so onRootChecked may start tasks and fragment
        	// transactions.
        	onRootChecked(result);
        }

		protected void onRootChecked(Void result) {
			// getString and getFragmentManager need an attached fragment, so nothing runs once it
			// is no longer visible.
			if (isVisible()) {
				// only called if fragment (activity) is active
				if (rootGranted) 
				{
					// Root present: reload the list for the mode that was last active.
					if (systemMode) {
						new LoadSystemAppsTask().execute();
					} else {
						new LoadUserAppsTask().execute();
					}
		        } else {
		        	Application.toast(context, getString(R.string.root_access_denied));
		    		// Root missing: the back stack is emptied and DashboardFragment replaces the
		    		// screen in fragmentHolder, so back leaves the app instead of coming here again.
		    		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		    		transaction = getFragmentManager().beginTransaction();
		    		fragment = new DashboardFragment();
		    		transaction.replace(R.id.fragmentHolder, fragment);
		    		transaction.commit();
		        }
			}
		}
    }
    
	/**
	 * The agreement dialog for system mode. Agree stays disabled until the checkbox is ticked, and
	 * only Agree persists the flag and switches to system apps.
	 */
	public void showSystemWarning() {
   	 	final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.system_app_warning2, null);
   	 	final CheckBox checkBox = view.findViewById(R.id.checkBox);
        builder.setView(view);
        // Not cancelable, so only the two buttons can close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
   		 	public void onClick(DialogInterface dialog, int id) {
   		 		warningPending = false;
   		    	// Persisted as true, so the next onCreateView leaves warningPending false and the
   		    	// dialog is not shown again.
   		    	globalPrefs.edit().putBoolean("SystemAppDialog", true).apply();
   	   	        dialog.dismiss();
   	   	        new LoadSystemAppsTask().execute();
   	   	        systemMode = true;
   	   	        }
   	   	    });
        // Declining only closes the dialog. systemMode and warningPending stay as they were, so
        // the next swap shows the dialog again.
        builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
   		 	public void onClick(DialogInterface dialog, int id) {
   		 		dialog.dismiss();
   	   	        }
   	   	    });
        // AlertDialog.getButton returns the buttons only after show(), so Agree is disabled after
        // the dialog is shown.
        final AlertDialog dialog = builder.create();
        dialog.show();
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setEnabled(false);
        // The two buttons take turns: ticked enables Agree and disables Decline, and unticked does
        // the reverse.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
     	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    		if (isChecked) {
    			(dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setEnabled(true);
    			(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setEnabled(false);
    		} else {
    			(dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setEnabled(false);
    			(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setEnabled(true);
    		   }
     	   }
     	});
	}
	
    /**
     * Loads the user app list with a blocking progress dialog and attaches the resulting adapter.
     */
    private class LoadUserAppsTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup emptyParent = null;
        private AlertDialog.Builder builder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // API 26 and up get an AlertDialog built from the progress_bar layout, older versions
            // get a ProgressDialog. The same version test later picks which one to dismiss.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new AlertDialog.Builder(getActivity());
                dialog = builder.create();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.progress_bar, emptyParent);
                TextView mainTitle = view.findViewById(R.id.textView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                mainTitle.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        
        @Override
		protected Void doInBackground(final Void... params) {
            // Runs on the worker thread. The adapter is only stored in the field here and attached
            // to the ListView later, on the UI thread.
            List<AppEntry> appList = loadUserApps();
            adapter = new AppListAdapter(TuningDetailFragmentE.this, appList);
            return null;
        }

        protected void onPostExecute(final Void result) {
            onUserAppsLoaded(result);
        }

		protected void onUserAppsLoaded(final Void result) {
            // The dialog is dismissed and the adapter attached only while the fragment is visible.
            if (TuningDetailFragmentE.this.isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                	dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
                listView.setAdapter(adapter);
            }
		}
    }
	
    /**
     * Same as LoadUserAppsTask except that it fills the list from loadSystemApps.
     */
    private class LoadSystemAppsTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup emptyParent = null;
        private AlertDialog.Builder builder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new AlertDialog.Builder(getActivity());
                dialog = builder.create();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.progress_bar, emptyParent);
                TextView mainTitle = view.findViewById(R.id.textView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                mainTitle.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        
        @Override
		protected Void doInBackground(final Void... params) {
            List<AppEntry> appList = loadSystemApps();
            adapter = new AppListAdapter(TuningDetailFragmentE.this, appList);
            return null;
        }

        protected void onPostExecute(final Void result) {
            onSystemAppsLoaded(result);
        }

		protected void onSystemAppsLoaded(final Void result) {
            if (TuningDetailFragmentE.this.isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                	dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
                listView.setAdapter(adapter);
            }
		}
    }
    
	/**
	 * Marks packageName as chosen through the shared chosenPrefs editor.
	 */
	@Override
	public void onGranted(String packageName) {
		editor.putBoolean(packageName, true);
		editor.apply();
	}
	
	/**
	 * Returns true when any active device admin component belongs to packageName. A null or empty
	 * admin list means false.
	 */
	public boolean isDeviceAdmin(Context context, String packageName) {
	    final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	    List<ComponentName> admins = dpm.getActiveAdmins();
	    if (admins == null || admins.isEmpty()) {
	        return false;
	    }
	    for (final ComponentName admin : admins) {
	        if (admin.getPackageName().equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Removes the key rather than writing false; isAllowed treats both as not chosen.
	 */
	@Override
	public void onDenied(String packageName) {
		editor.remove(packageName);
		editor.apply();
	}

	/**
	 * True only when the key exists and holds true, so a missing key or a false value both give
	 * false.
	 */
	@Override
	public boolean isAllowed(String packageName) {
		if ((chosenPrefs.contains(packageName)) && (chosenPrefs.getBoolean(packageName,false))) { 
			return true;
		} else {
				return false;
			}
	} 
	
	/**
	 * The same test as isAllowed, applied to chooserPrefs.
	 */
	public boolean isInChooser(String packageName) {
		if ((chooserPrefs.contains(packageName)) && (chooserPrefs.getBoolean(packageName,false))) { 
			return true;
		} else {
				return false;
			}
	} 
	
    /**
     * Removes chooser flags behind a progress dialog, then opens TuningDetailFragmentB.
     */
    private class ClearChooserTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup emptyParent = null;
        private AlertDialog.Builder builder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new AlertDialog.Builder(getActivity());
                dialog = builder.create();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.progress_bar, emptyParent);
                TextView mainTitle = view.findViewById(R.id.textView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                mainTitle.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        
        /**
         * Walks only the installed packages, so chooser keys for packages not installed are left
         * in place.
         */
        protected Void clearChooser(Void... params) {
        	List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
			for (int i=0; i < packs.size(); i++) {
				PackageInfo pkgInfo = packs.get(i);
				if (isInChooser(pkgInfo.applicationInfo.packageName)) {
					// This local editor is for chooserPrefs and hides the field editor, which
					// belongs to chosenPrefs.
					SharedPreferences.Editor editor = chooserPrefs.edit();
	    			editor.remove(pkgInfo.applicationInfo.packageName);
	    			editor.apply();
				}
			}
			return null;
        }

        /**
         * Visibility-guarded like the loaders: it closes whichever dialog onPreExecute created for
         * this API level, then replaces this fragment, keeping it on the back stack.
         */
        protected void onClearFinished(Void result) {
            if (TuningDetailFragmentE.this.isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                	dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
        		transaction = getFragmentManager().beginTransaction();
		    	fragment = new TuningDetailFragmentB();
    			transaction.replace(R.id.fragmentHolder, fragment);
    			transaction.addToBackStack(null);
    			transaction.commit();
            }
		}
        
		@Override
		protected Void doInBackground(Void... params) {
			clearChooser(params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onClearFinished(result);
		}
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.application_hibernator_c_menu, menu);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setHasOptionsMenu is needed for onCreateOptionsMenu to be called, and that is what
		// supplies the swap item.
		getActivity().setTitle(R.string.application_hibernator);
		setHasOptionsMenu(true);
		View view = inflater.inflate (R.layout.application_hibernator_c, container, false);
		// The application context is kept, so the background loaders and the clear task do not
		// hold the activity itself.
		context = getActivity().getApplicationContext();
		fab = view.findViewById(R.id.fab);
		listView = view.findViewById(R.id.listView);
    	globalPrefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
		chosenPrefs = context.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
		chooserPrefs = context.getSharedPreferences("ApplicationHibernatorChooser", Context.MODE_PRIVATE);
		editor = chosenPrefs.edit();
		// warningPending becomes true only when the warning has never been agreed to; otherwise it
		// keeps its default of false.
		systemWarningShown = globalPrefs.getBoolean("SystemAppDialog", false);
		if (!systemWarningShown) {
			warningPending = true;
		}

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TuningDetailFragmentE.ClearChooserTask().execute();
			}
		});

		// Toggles the row's checkbox and mirrors the new state in chosenPrefs at once.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	CheckBox cb = view.findViewById(R.id.checkBox);
        		if (!cb.isChecked())                  	    	
            	{			
            		cb.setChecked(true);
            		// position indexes apps, the list the adapter was built from, so the row and
            		// the stored package name match.
            		editor.putBoolean(apps.get(position).getPackageName(), true);
                	editor.apply();
            	}
            	else            	        	
            	{
            		cb.setChecked(false);
            		// Unticking removes the key, so isAllowed reports false for it.
            		editor.remove(apps.get(position).getPackageName());
            		editor.apply();
    			}
		     }
		});
		return view;
			}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Swap from user mode either opens the warning or loads system apps straight away; from
		// system mode it always goes back to user apps without a prompt.
		switch (item.getItemId()) {
		case R.id.swap:
			if (!systemMode) {
				if (warningPending) {
					showSystemWarning();
				} else {
					new LoadSystemAppsTask().execute();
					systemMode = true;
				}
			} else {
				new LoadUserAppsTask().execute();
				systemMode = false;
						}
			break;
		default:
			break;
				}
		// Every menu item, swap included, returns false.
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Forces the next onResume to check root again before any list is loaded.
		rootGranted = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts the root check, which in turn reloads the list for the current mode.
		new TuningDetailFragmentE.RootCheckTask().execute();
		}
	}
