/*
 * Checks that FirstRun shows a toast and finishes during its own setup when the package's recorded
 * signature differs from the one it expects.
 */
package exa.pro.powersaver;

import android.content.pm.Signature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstRunTest extends AppTestCase {

    @Test
    public void signatureCheckRefusesThisBuildAndCloses() {
        // Installed packages are signed; this build's certificate is not the genuine one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        // The activity is built only after the package info is changed, because the assertions
        // right after setup() expect the refusal to have already happened during the
        // create-to-resume steps.
        FirstRun firstRun = Robolectric.buildActivity(FirstRun.class).setup().get();
        assertEquals("Please support the genuine version!", ShadowToast.getTextOfLatestToast());
        // isFinishing reports that finish() was called during setup, which is how the refusal
        // closes the screen.
        assertTrue(firstRun.isFinishing());
    }
}
