/*
 * Checks the boot path for both outcomes of the READ_PHONE_STATE permission. With the permission,
 * boot() returns the two started names in order and posts no notification. Without it, nothing
 * starts and a "Lacks Permissions" notification is posted whose content intent targets MainUI.
 */
package exa.pro.boot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.MainUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootUpReceiverTest extends AppTestCase {

    @Test
    public void withPhoneStateBootStartsTheOptimizerAndRomOptimize() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(Arrays.asList("UBSPOptimizer", "ROMOptimize"), boot());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void lackingPhoneStateBootPostsANotificationThatOpensMainUI() throws Exception {
        assertTrue(boot().isEmpty());
        // The notification is fetched by id, so the test relies on it being posted under exactly
        // this number.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1282129);
        assertEquals("Lacks Permissions", shadowOf(posted).getContentTitle());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainUI.class.getName(), opens.getComponent().getClassName());
    }
}
