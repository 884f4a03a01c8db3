/*
 * Checks that PermissionsHandler asks for READ_PHONE_STATE once set up, and that feeding back a
 * granted answer with the same request code and permissions makes it finish.
 */
package exa.pro.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsHandlerTest extends AppTestCase {

    @Test
    public void asksForPhoneStateAndClosesOnTheAnswer() {
        PermissionsHandler handler = Robolectric.buildActivity(PermissionsHandler.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(handler).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Robolectric records the request but never answers it, so the answer is delivered by
        // hand.
        handler.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(handler.isFinishing());
    }
}
