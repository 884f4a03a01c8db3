package exa.pro.core;

import android.Manifest;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UBSPOptimizerTest extends AppTestCase {

    @Before
    public void granted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs().edit().putBoolean("PerformanceMode", true).commit();
    }

    @Test
    public void startInstallsTheToolsAndAppliesTheStoredCoreMode() throws Exception {
        boot();
        assertTrue(new File(app.getFilesDir(), "optimize.sh").isFile());
        assertTrue(new File(app.getFilesDir(), "fstrim").isFile());
        assertEquals("performance", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("NonSystemDefault", false));
    }

    @Test
    public void afterAnUpdateTheStartupPassIsSkippedOnce() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("UBSPOptimizer"), runStartedServices());
        assertEquals("interactive", cpu("scaling_governor"));
        assertFalse(prefs().getBoolean("ShouldDisableStartupInitialize", true));
    }
}
