/*
 * Covers the app hibernator in two halves. The UI tests open the hibernator card and tick list
 * rows, which store choices in ApplicationHibernatorChosenApps (apps to hibernate) and
 * ApplicationHibernatorChooser (apps marked on the second screen). They move between
 * TuningDetailFragmentE and TuningDetailFragmentB with the fab and back. The screen-off tests
 * preload both files, fake running services through the ActivityManager shadow, boot, turn the
 * screen off and count "am force-stop" lines in suLog(). installApps() installs a launcher, a
 * device admin and a system app next to two plain apps, so the default list's filtering shows.
 */
package exa.pro.connectivity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import exa.pro.powersaver.DashboardFragment;
import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing apps to hibernate, and their hibernation at screen-off. */
public class ApplicationHibernatorTest extends AppTestCase {
    private static final String MAIL = "com.example.mail", GAME = "com.example.game";

    /**
     * The label becomes the name listed() reads back through getAppName, which is why the tests
     * compare against "Mail" and "Game".
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Before
    public void installApps() {
        install(MAIL, "Mail", 0);
        install(GAME, "Game", 0);
        install("com.example.home", "Home", 0);
        install("com.example.admin", "Admin", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        // Resolving the home intent to com.example.home makes it the launcher. Together with the
        // active admin below and the system flag above, this leaves only Game and Mail in the
        // default list.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Makes com.example.admin an active device admin.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName("com.example.admin", "com.example.admin.Policy"));
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.listView);
    }

    private List<String> listed() {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        // Names come from the adapter, not from views, so every row counts whether or not it is
        // laid out.
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((AppEntry) adapter.getItem(i)).getAppName());
        }
        return names;
    }

    private void tickRow(int position) {
        // populateItems lays out the child views, which getChildAt needs before a row can be
        // clicked.
        shadowOf(list()).populateItems();
        list().performItemClick(list().getChildAt(position), position, position);
        settle();
    }

    private SharedPreferences chosen() {
        return app.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
    }

    private SharedPreferences chooser() {
        return app.getSharedPreferences("ApplicationHibernatorChooser", Context.MODE_PRIVATE);
    }

    @Test
    public void userAppsAreChosenThenShownAsHibernatedAndMarkedToBeLeftAlone() {
        open(R.id.othersCard, R.id.cardView2);
        assertTrue(shown() instanceof TuningDetailFragmentE);
        // The default list holds the two user apps in the order Game, Mail.
        assertEquals(Arrays.asList("Game", "Mail"), listed());
        // Row 1 is Mail. The first tick stores true, the second removes the key instead of storing
        // false, and the third ticks it again for the next screen.
        tickRow(1);
        assertTrue(chosen().getBoolean(MAIL, false));
        tickRow(1);
        assertFalse(chosen().contains(MAIL));
        tickRow(1);
        // Game is marked straight in the chooser file so that the fab's clearing of it can be
        // seen.
        chooser().edit().putBoolean(GAME, true).commit();

        tap(R.id.fab);
        // After the fab, Game's mark is gone and the next screen lists only the chosen Mail.
        assertFalse(chooser().contains(GAME));
        assertTrue(shown() instanceof TuningDetailFragmentB);
        assertEquals(Arrays.asList("Mail"), listed());
        tickRow(0);
        assertTrue(chooser().getBoolean(MAIL, false));

        // Back returns to the first screen with the full list again.
        back();
        assertTrue(shown() instanceof TuningDetailFragmentE);
        assertEquals(Arrays.asList("Game", "Mail"), listed());
    }

    @Test
    public void screenOffForceStopsHibernatedAppsWithARunningServiceButNotMarkedOnes() throws Exception {
        chosen().edit().putBoolean(MAIL, true).putBoolean(GAME, true).commit();
        // Both apps are chosen for hibernation, but Game is also marked, so only Mail may be
        // force-stopped.
        chooser().edit().putBoolean(GAME, true).commit();
        bootWithServicesRunningIn(MAIL, GAME);
        screen(false);
        // Screen-off starts only the hibernation service.
        assertEquals(Arrays.asList("ApplicationHibernatorIntentService"), runStartedServices());
        assertTrue(suLog().contains("am force-stop " + MAIL));
        assertFalse(suLog().contains("am force-stop " + GAME));
    }

    @Test
    public void turningTheScreenOnStopsTheHibernationPass() throws Exception {
        chosen().edit().putBoolean(MAIL, true).putBoolean(GAME, true).commit();
        bootWithServicesRunningIn(MAIL, GAME);
        screen(false);
        // This thread waits for the first force-stop to appear in the log and then reports the
        // screen as interactive. The pass has to notice that before it reaches the second app.
        new Thread() {
            @Override
            public void run() {
                try {
                    while (forceStops() == 0) {
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
            }
        }.start();
        // The service started at screen-off is run here while the watcher thread flips the screen
        // state.
        runStartedServices();
        // Exactly one force-stop proves the pass stopped after the screen came on.
        assertEquals(1, forceStops());
    }

    /**
     * Gives each package one running service, the condition in the screen-off test's name for a
     * force-stop. It then grants the phone permission and boots.
     */
    private void bootWithServicesRunningIn(String... packageNames) throws Exception {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (String packageName : packageNames) {
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = new ComponentName(packageName, packageName + ".SyncService");
            services.add(service);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        boot();
    }

    /**
     * Counts root commands that start with "am force-stop ", whichever package follows.
     */
    private int forceStops() throws Exception {
        int count = 0;
        for (String line : suLog()) {
            if (line.startsWith("am force-stop ")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void withoutRootBackFromTheDashboardLeavesTheApp() throws Exception {
        // Without root the card leaves the dashboard showing, so one back finishes the activity.
        denyRoot();
        open(R.id.othersCard, R.id.cardView2);
        assertTrue(shown() instanceof DashboardFragment);
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void swapListsSystemAppsOnlyOnceTheWarningIsAgreedTo() {
        open(R.id.othersCard, R.id.cardView2);
        shadowOf(main).clickMenuItem(R.id.swap);
        settle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button starts disabled and becomes usable only after the checkbox is
        // ticked.
        assertFalse(warning.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) warning.findViewById(R.id.checkBox)).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Agreeing swaps the list to system apps and stores SystemAppDialog as true.
        assertTrue(listed().contains("System"));
        assertFalse(listed().contains("Mail"));
        assertTrue(prefs().getBoolean("SystemAppDialog", false));
        // A second swap goes back to the user apps in their usual order.
        shadowOf(main).clickMenuItem(R.id.swap);
        settle();
        assertEquals(Arrays.asList("Game", "Mail"), listed());
    }
}
