package exa.pro.powersaver;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.MainUI;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExtraOptimizationFragmentTest extends AppTestCase {
    private MainUI main;

    /** Opens Extra Optimization from its dashboard card, as the user does. */
    private ViewFlipper open() {
        prefs().edit().putBoolean("EulaAgreed", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main = Robolectric.buildActivity(MainUI.class).setup().get();
        main.findViewById(R.id.extraOptimizationCard).performClick();
        settle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof ExtraOptimizationFragment);
        return (ViewFlipper) main.findViewById(R.id.viewFlipper);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void withRootTheMasterSwitchAppliesThePresetForALowBattery() throws Exception {
        battery(8, 0);
        assertEquals(1, open().getDisplayedChild());
        ((Switch) main.findViewById(R.id.switch001)).setChecked(true);
        settle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        for (String key : new String[]{"ExtraOptimization", "SilentMode", "NormalMode", "TurnOffScreenAutoRotate",
                "TurnOnAirplaneMode", "TurnOffAirplaneMode"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        assertTrue(suLog().contains("settings put global airplane_mode_on 1"));
    }

    @Test
    public void withoutRootTheBasicMasterSwitchSetsTheNormalRingerForAFullBattery() throws Exception {
        denyRoot();
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        battery(50, 0);
        assertEquals(0, open().getDisplayedChild());
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
        settle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertTrue(prefs().getBoolean("ExtraOptimization", false));
        assertTrue(prefs().getBoolean("NormalMode", false));
        assertTrue(suLog().isEmpty());
    }
}
