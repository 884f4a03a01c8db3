package exa.pro.powersaver;

import android.provider.Settings;

import org.junit.Test;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmartBrightnessFragmentTest extends AppTestCase {

    private int brightnessAfter(int switchId) throws Exception {
        turn(switchId, true);
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void theNightAndDayModesApplyTheirTableAtAnyHour() throws Exception {
        atHour(12);
        battery(60, 0);
        open(R.id.smartSettingsCard, R.id.cardView4);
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
        atHour(23);
        battery(5, 0);
        open(R.id.smartSettingsCard, R.id.cardView4);
        assertEquals(20, brightnessAfter(R.id.switch1));
    }
}
