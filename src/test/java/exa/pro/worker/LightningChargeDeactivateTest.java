/*
 * Tests what unplugging does once Lightning Charge has held the powersave governor during
 * charging. Each case boots with Lightning Charge and one stored core mode on, plugs in, and then
 * unplugs. Balance mode gets "interactive" back and stays marked non-default. Power-save mode
 * reverts to "interactive" with the mark cleared if the governor still reads powersave, but gets
 * powersave back if the governor was changed in between.
 */
package exa.pro.worker;

import android.Manifest;

import org.junit.Test;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On unplug, Lightning Charge gives back the stored core mode. */
public class LightningChargeDeactivateTest extends AppTestCase {

    /** Boots with Lightning Charge and the mode, plugs in, and checks the held governor. */
    private void chargeWith(String mode) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs().edit().putBoolean("LightningCharge", true).putBoolean(mode, true).commit();
        boot();
        plug(true);
        // Every case starts from powersave while plugged in, so the unplug checks compare against
        // that state.
        assertEquals("powersave", cpu("scaling_governor"));
    }

    @Test
    public void balanceModeGetsTheBalanceGovernorBack() throws Exception {
        chargeWith("BalanceMode");
        // The value returned by plug(false) must name the deactivate worker, tying the restore to
        // the unplug.
        assertTrue(plug(false).contains("LightningChargeDeactivate"));
        assertEquals("interactive", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("NonSystemDefault", false));
    }

    @Test
    public void powerSaveModeStillInPowerSaveGoesBackToBalanceAsTheDefault() throws Exception {
        chargeWith("PowerSaveMode");
        plug(false);
        assertEquals("interactive", cpu("scaling_governor"));
        // The governor still reads powersave at unplug here, and the outcome matches a revert:
        // "interactive" with the mark false.
        assertFalse(prefs().getBoolean("NonSystemDefault", true));
    }

    @Test
    public void powerSaveModeMovedOffPowerSaveGetsPowerSaveBack() throws Exception {
        chargeWith("PowerSaveMode");
        // Changing the governor before unplug flips the outcome, so powersave is set again and
        // marked.
        setCpu("scaling_governor", "ondemand");
        plug(false);
        assertEquals("powersave", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("NonSystemDefault", false));
    }
}
