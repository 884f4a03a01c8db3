/*
 * Checks what MainUI does at launch, depending on the EulaAgreed key and the READ_PHONE_STATE
 * permission. With both present, it shows DashboardFragment and starts UBSPOptimizer without
 * launching another activity. Without the agreement it starts FirstRun and no service, and when
 * agreed without the permission it starts PermissionsHandler.
 */
package exa.pro.ubs.r;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import exa.pro.core.UBSPOptimizer;
import exa.pro.permission.PermissionsHandler;
import exa.pro.powersaver.DashboardFragment;
import exa.pro.powersaver.FirstRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainUITest extends AppTestCase {

    @Test
    public void agreedAndGrantedShowsTheDashboardAndNothingElse() {
        prefs().edit().putBoolean("EulaAgreed", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainUI main = Robolectric.buildActivity(MainUI.class).setup().get();
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.fragmentHolder);
        assertTrue(shown instanceof DashboardFragment);
        // No started activity means there is no detour to FirstRun or PermissionsHandler.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(UBSPOptimizer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheAgreementStartsFirstRun() {
        MainUI main = Robolectric.buildActivity(MainUI.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstRun.class.getName(), started.getComponent().getClassName());
        // The optimizer must not start before the agreement is stored.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void agreedWithoutPhoneStateStartsPermissionsHandler() {
        // Only the agreement is stored here, and the phone-state permission is left ungranted.
        prefs().edit().putBoolean("EulaAgreed", true).commit();
        MainUI main = Robolectric.buildActivity(MainUI.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsHandler.class.getName(), started.getComponent().getClassName());
    }
}
