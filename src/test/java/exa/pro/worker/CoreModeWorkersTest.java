/*
 * Tests the core-mode workers by starting each one as a service, then reading the CPU governor
 * file and the NonSystemDefault preference. The start helper first checks that the manifest
 * declares the worker, then starts it and runs started services so that its effects exist before
 * any assertion. The cases cover switching between modes, reverting, a CPU that lists only the
 * userspace governor (where a fixed speed goes into scaling_setspeed instead), empty frequency
 * reads, and denied root.
 */
package exa.pro.worker;

import android.content.Intent;

import org.junit.Test;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The core-mode workers, each started by an intent that names it. */
public class CoreModeWorkersTest extends AppTestCase {

    private void start(Class<?> worker) throws Exception {
        Intent intent = new Intent(app, worker);
        // This fails early when no manifest entry matches the intent, rather than later as an
        // unchanged CPU file.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));
        app.startService(intent);
        // The assertions read the worker's effects, so started services run before control
        // returns.
        runStartedServices();
    }

    @Test
    public void eachModeSetsItsGovernorAndMarksItNonDefault() throws Exception {
        start(CoreEnablePerformanceMode.class);
        assertEquals("performance", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("NonSystemDefault", false));
        start(CoreEnablePowersaveMode.class);
        assertEquals("powersave", cpu("scaling_governor"));
        start(CoreEnableBalanceMode.class);
        // Balance mode and revert both produce "interactive", but only balance keeps
        // NonSystemDefault true.
        assertEquals("interactive", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("NonSystemDefault", false));
    }

    @Test
    public void revertSetsTheBalanceGovernorAndClearsTheMark() throws Exception {
        // A non-default governor and mark are set first, so revert must visibly change both.
        setCpu("scaling_governor", "powersave");
        prefs().edit().putBoolean("NonSystemDefault", true).commit();
        start(CoreRevertToDefault.class);
        assertEquals("interactive", cpu("scaling_governor"));
        assertFalse(prefs().getBoolean("NonSystemDefault", true));
    }

    @Test
    public void withOnlyUserspaceTheSpeedIsPinnedToTheTopOrTheBottomFrequency() throws Exception {
        // With userspace as the only available governor, a mode cannot select its own named
        // governor.
        setCpu("scaling_available_governors", "userspace");
        start(CoreEnablePerformanceMode.class);
        assertEquals("userspace", cpu("scaling_governor"));
        // Performance pins the speed to the maximum frequency, and powersave pins it to the
        // minimum.
        assertEquals(cpu("scaling_max_freq"), cpu("scaling_setspeed"));
        start(CoreEnablePowersaveMode.class);
        assertEquals(cpu("scaling_min_freq"), cpu("scaling_setspeed"));
    }

    @Test
    public void withOnlyUserspaceAndNoFrequencyReadNothingIsPinned() throws Exception {
        setCpu("scaling_available_governors", "userspace");
        // With both frequency reads empty there is no speed to pin, so the governor stays
        // "interactive", the same result the denied-root case expects when nothing changed.
        setCpu("scaling_max_freq", "");
        setCpu("scaling_min_freq", "");
        start(CoreEnablePerformanceMode.class);
        start(CoreEnablePowersaveMode.class);
        assertEquals("interactive", cpu("scaling_governor"));
    }

    @Test
    public void withoutRootNothingChanges() throws Exception {
        denyRoot();
        start(CoreEnablePerformanceMode.class);
        start(CoreRevertToDefault.class);
        assertEquals("interactive", cpu("scaling_governor"));
        // contains checks that the key was never written at all, not just that it is false.
        assertFalse(prefs().contains("NonSystemDefault"));
    }
}
