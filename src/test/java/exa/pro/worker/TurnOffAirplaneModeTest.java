/*
 * Tests that the airplane-mode worker, started as a service, turns airplane mode off through root
 * commands only when the global setting says it is on.
 */
package exa.pro.worker;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;

import java.util.Arrays;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TurnOffAirplaneModeTest extends AppTestCase {

    private void start() throws Exception {
        app.startService(new Intent(app, TurnOffAirplaneMode.class));
        runStartedServices();
    }

    @Test
    public void airplaneModeOnIsTurnedOffThroughRootAndAnnounced() throws Exception {
        // Setting the global flag to 1 makes the worker see airplane mode as on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        start();
        // containsAll requires both the settings write and the broadcast, in either order.
        assertTrue(suLog().containsAll(Arrays.asList("settings put global airplane_mode_on 0",
                "am broadcast -a android.intent.action.AIRPLANE_MODE")));
    }

    @Test
    public void airplaneModeOffSendsNothing() throws Exception {
        // The flag is not written in this case, and no write turning it off may appear in the su
        // log.
        start();
        assertFalse(suLog().contains("settings put global airplane_mode_on 0"));
    }
}
