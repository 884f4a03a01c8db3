/*
 * Checks the smart brightness screen, where switch1 turns the feature on and switch2 to switch4
 * select the auto, day and night modes, which exclude each other in preferences. The brightness
 * written to system settings depends on the mode, the battery level and, in auto mode, the hour
 * set by atHour.
 */
package exa.pro.powersaver;

import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmartBrightnessFragmentTest extends AppTestCase {

    /**
     * Turns the switch on, lets the work settle, and reads SCREEN_BRIGHTNESS back from
     * Settings.System.
     */
    private int brightnessAfter(int switchId) throws Exception {
        turn(switchId, true);
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void theNightAndDayModesApplyTheirTableAtAnyHour() throws Exception {
        atHour(12);
        battery(60, 0);
        open(R.id.smartSettingsCard, R.id.cardView4);
        // At noon with 60% battery, turning the feature on gives 90; night mode then gives 65, and
        // day mode gives 90 again.
        assertEquals(90, brightnessAfter(R.id.switch1));
        assertEquals(65, brightnessAfter(R.id.switch4));
        assertTrue(prefs().getBoolean("NightMode", false));
        assertFalse(prefs().getBoolean("AutoMode", true));
        assertEquals(90, brightnessAfter(R.id.switch3));
        assertTrue(prefs().getBoolean("DayMode", false));
        assertFalse(prefs().getBoolean("NightMode", true));
    }

    @Test
    public void autoModeAtNightUsesTheNightTable() throws Exception {
        // At hour 23 with 5% battery, auto mode follows the night values and gives 20.
        atHour(23);
        battery(5, 0);
        open(R.id.smartSettingsCard, R.id.cardView4);
        assertEquals(20, brightnessAfter(R.id.switch1));
    }

    @Test
    public void underAutoPilotANoToAModeChangeShowsTheStoredModesAgain() throws Exception {
        prefs().edit().putBoolean("AUTO_PILOT", true).putBoolean("SmartBrightness", true)
                .putBoolean("AutoMode", true).commit();
        open(R.id.smartSettingsCard, R.id.cardView4);
        // Each mode switch is flipped and its dialog answered with No; afterwards the switches
        // must show the stored mode again, with only auto checked.
        for (int id : new int[]{R.id.switch2, R.id.switch3, R.id.switch4}) {
            Switch mode = (Switch) main.findViewById(id);
            turn(id, !mode.isChecked());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
        }
        assertTrue(((Switch) main.findViewById(R.id.switch2)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.switch3)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.switch4)).isChecked());
        assertTrue(prefs().getBoolean("AutoMode", false));
    }
}
