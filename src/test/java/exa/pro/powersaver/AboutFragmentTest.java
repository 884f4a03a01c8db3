/*
 * Opens the About card, picks the licence menu item, and checks that the LicenseFragment's first
 * child text names libsuperuser and the Android Support Library.
 */
package exa.pro.powersaver;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutFragmentTest extends AppTestCase {

    @Test
    public void theLicenceItemOpensTheNotices() {
        open(R.id.aboutCard);
        assertTrue(shown() instanceof AboutFragment);
        shadowOf(main).clickMenuItem(R.id.license);
        settle();
        assertTrue(shown() instanceof LicenseFragment);
        // The notices are read from the first child of the fragment's root view, so the test needs
        // a TextView at position 0.
        String notices = ((TextView) ((ViewGroup) shown().getView()).getChildAt(0)).getText().toString();
        assertTrue(notices.contains("libsuperuser"));
        assertTrue(notices.contains("Android Support Library"));
    }
}
