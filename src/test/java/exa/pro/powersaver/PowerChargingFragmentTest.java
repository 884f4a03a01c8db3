package exa.pro.powersaver;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.Switch;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PowerChargingFragmentTest extends AppTestCase {

    private void check(int id) {
        ((Switch) main.findViewById(id)).setChecked(true);
        settle();
    }

    @Test
    public void pluggedInTheMasterSwitchTurnsOffTheChosenOnes() throws Exception {
        battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        open(R.id.chargingOptimizeCard, R.id.cardView);
        assertTrue(shown() instanceof PowerChargingFragment);
        check(R.id.switch002);
        check(R.id.switch005);
        assertTrue(prefs().getBoolean("PCTurnOffWifi", false));
        assertTrue(prefs().getBoolean("PCMuteSystemSound", false));
        check(R.id.switch001);
        assertTrue(prefs().getBoolean("PowerCharging", false));
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(prefs().getBoolean("PCMuteMusic", false));
    }

    @Test
    public void rootGainedWhileOpenStaysOnTheRootPageAfterwards() throws Exception {
        denyRoot();
        open(R.id.chargingOptimizeCard, R.id.cardView);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.viewFlipper);
        assertEquals(0, flipper.getDisplayedChild());
        grantRoot();
        leaveAndReturn();
        assertEquals(1, flipper.getDisplayedChild());
        leaveAndReturn();
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void afterYesInTheWifiDialogTheNextUncheckAsksNoMore() {
        prefs().edit().putBoolean("AUTO_PILOT", true).putBoolean("PCTurnOffWifi", true)
                .putBoolean("PCMuteMusic", true).commit();
        open(R.id.chargingOptimizeCard, R.id.cardView);
        ((Switch) main.findViewById(R.id.switch002)).setChecked(false);
        settle();
        assertTrue(prefs().getBoolean("PCTurnOffWifi", false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(prefs().getBoolean("PCTurnOffWifi", true));
        assertFalse(prefs().getBoolean("AUTO_PILOT", true));
        ((Switch) main.findViewById(R.id.switch008)).setChecked(false);
        settle();
        assertFalse(prefs().getBoolean("PCMuteMusic", true));
    }
}
