/*
 * Sends MY_PACKAGE_REPLACED as an app update does and checks that ShouldDisableStartupInitialize
 * is stored in both cases. With READ_PHONE_STATE granted, UBSPOptimizer is started; otherwise no
 * service starts and notification 1282129 is posted.
 */
package exa.pro.update;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateReceiverTest extends AppTestCase {

    private void update() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Idling the main looper delivers the broadcast before the preference is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("ShouldDisableStartupInitialize", false));
    }

    @Test
    public void withPhoneStateAnUpdateMarksTheSkipAndStartsTheOptimizer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        update();
        assertEquals("exa.pro.core.UBSPOptimizer", shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lackingPhoneStateAnUpdateMarksTheSkipAndAsksForIt() throws Exception {
        update();
        assertEquals(null, shadowOf(app).getNextStartedService());
        // The notification is looked up by its id, while no service may run as long as the
        // permission is missing.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1282129));
    }
}
