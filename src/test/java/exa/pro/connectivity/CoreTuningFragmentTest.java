/*
 * Exercises the Core Tuning screen, reached through the Others card, where three switches pick a
 * CPU mode that is written to the cpu() governor files. Several tests call setCpu before opening
 * to change the governors the phone offers, which exposes the fallbacks: ondemandx for balance,
 * userspace with a pinned top frequency for performance, or no change when no frequency can be
 * read. Other tests cover the no-root path, the double-tap route, and the Lightning Charge lock
 * while the battery reads as plugged in.
 */
package exa.pro.connectivity;

import android.os.BatteryManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import exa.pro.powersaver.DashboardFragment;
import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CoreTuningFragmentTest extends AppTestCase {

    private void openCoreTuning() {
        open(R.id.othersCard, R.id.cardView);
        assertTrue(shown() instanceof CoreTuningFragment);
        // Opening must land on the flipper's second child. The switches turned afterwards are
        // found by id within it.
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    @Test
    public void eachModeSetsItsGovernorAndTurningOffRevertsToBalance() throws Exception {
        // Starting from conservative, which no switch writes, shows that each later value came
        // from a switch.
        setCpu("scaling_governor", "conservative");
        openCoreTuning();
        turn(R.id.switch1, true);
        assertEquals("performance", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("PerformanceMode", false));
        assertTrue(prefs().getBoolean("NonSystemDefault", false));
        turn(R.id.switch1, false);
        // Turning performance off writes interactive with the default governors and clears
        // NonSystemDefault.
        assertEquals("interactive", cpu("scaling_governor"));
        assertFalse(prefs().getBoolean("NonSystemDefault", true));
        turn(R.id.switch3, true);
        assertEquals("powersave", cpu("scaling_governor"));
        turn(R.id.switch3, false);
        // The governor is set back to conservative after power save goes off, so the balance
        // switch's own write is what gets checked.
        setCpu("scaling_governor", "conservative");
        turn(R.id.switch2, true);
        assertEquals("interactive", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("BalanceMode", false));
    }

    @Test
    public void balanceChoosesOndemandxWhereThePhoneListsNoPlainOndemand() throws Exception {
        // The phone offers no plain ondemand or interactive, so balance has to pick ondemandx.
        setCpu("scaling_available_governors", "ondemandx userspace powersave performance");
        setCpu("scaling_governor", "powersave");
        openCoreTuning();
        turn(R.id.switch2, true);
        assertEquals("ondemandx", cpu("scaling_governor"));
    }

    @Test
    public void performanceWithOnlyUserspacePinsTheTopFrequency() throws Exception {
        setCpu("scaling_available_governors", "userspace");
        openCoreTuning();
        turn(R.id.switch1, true);
        assertEquals("userspace", cpu("scaling_governor"));
        // With only userspace offered, performance copies scaling_max_freq into scaling_setspeed.
        assertEquals(cpu("scaling_max_freq"), cpu("scaling_setspeed"));
    }

    @Test
    public void performanceWithOnlyUserspaceAndNoFrequencyReadLeavesTheGovernorAlone() throws Exception {
        setCpu("scaling_available_governors", "userspace");
        // An empty max frequency leaves nothing to pin, so the governor stays interactive.
        setCpu("scaling_max_freq", "");
        openCoreTuning();
        turn(R.id.switch1, true);
        assertEquals("interactive", cpu("scaling_governor"));
    }

    @Test
    public void withoutRootItSaysSoAndGoesBackToTheDashboard() throws Exception {
        denyRoot();
        open(R.id.othersCard, R.id.cardView);
        assertEquals("Root access denied", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof DashboardFragment);
        // Only the dashboard is on the stack, so one back finishes the activity.
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDoubleTapOnTheOthersCardOpensCoreTuning() {
        open(R.id.othersCard);
        // The Others card is opened by a plain tap first, then a double tap on cardView reaches
        // Core Tuning.
        doubleTap(R.id.cardView);
        assertTrue(shown() instanceof CoreTuningFragment);
    }

    @Test
    public void withoutRootAStoredModeStillEndsOnTheDashboard() throws Exception {
        prefs().edit().putBoolean("PerformanceMode", true).commit();
        // Sixty percent with no charger, so Lightning Charge stays out of the picture and only the
        // missing root matters.
        battery(60, 0);
        denyRoot();
        open(R.id.othersCard, R.id.cardView);
        assertEquals("Root access denied", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof DashboardFragment);
    }

    @Test
    public void underLightningChargeItShowsTheManagedStateAndKeepsThePowerSaveChoice() throws Exception {
        prefs().edit().putBoolean("LightningCharge", true).putBoolean("PowerSaveMode", true).commit();
        setCpu("scaling_governor", "powersave");
        battery(60, 0);
        openCoreTuning();
        assertTrue(((Switch) main.findViewById(R.id.switch3)).isChecked());
        // Switching the battery to AC power while the screen is open triggers the managed view:
        // the status text changes, the power save switch is disabled, and the stored choice and
        // governor are kept.
        battery(60, BatteryManager.BATTERY_PLUGGED_AC);
        settle();
        assertEquals(app.getString(R.string.managed_by_lc), ((TextView) main.findViewById(R.id.textView3)).getText().toString());
        assertFalse(main.findViewById(R.id.switch3).isEnabled());
        assertTrue(prefs().getBoolean("PowerSaveMode", false));
        assertEquals("powersave", cpu("scaling_governor"));
    }
}
