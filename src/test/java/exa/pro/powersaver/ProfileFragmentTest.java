/*
 * Checks the Smart Settings screen (ProfileFragment), whose ViewFlipper shows four cards on page 0
 * without root and six on page 1 with root. Each card must open its own fragment, and back() must
 * return to the same page. Root gained while the screen is open moves it to page 1 after a pause
 * and resume, and that page is kept on reopening.
 */
package exa.pro.powersaver;

import android.app.Fragment;
import android.widget.ViewFlipper;

import org.junit.Test;

import exa.pro.extra.ExtraSettingFirstFragment;
import exa.pro.extra.ExtraSettingSecondFragment;
import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfileFragmentTest extends AppTestCase {

    /**
     * Both the fragment type and the flipper page are checked, since the wrong page would still be
     * a ProfileFragment.
     */
    private void assertPage(int page) {
        assertTrue(shown() instanceof ProfileFragment);
        assertEquals(page, ((ViewFlipper) main.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    /** Taps each card in turn and comes back with the back key. */
    private void assertCardsOpen(int page, int[] cards, Class<?>[] screens) {
        // cards[i] pairs with screens[i]; after each card, back() pops the back stack so the next
        // card is tapped from the same page.
        for (int i = 0; i < cards.length; i++) {
            tap(cards[i]);
            Fragment screen = shown();
            assertEquals(screens[i], screen.getClass());
            back();
            assertPage(page);
        }
    }

    @Test
    public void withoutRootTheFourSmartCardsOpenTheirScreens() throws Exception {
        denyRoot();
        open(R.id.smartSettingsCard);
        assertPage(0);
        assertCardsOpen(0, new int[]{R.id.cardView, R.id.cardView2, R.id.cardView3, R.id.cardView4},
                new Class<?>[]{SmartSettingFirstFragment.class, SmartSettingSecondFragment.class,
                        SmartSettingThirdFragment.class, SmartBrightnessFragment.class});
    }

    @Test
    public void withRootAllSixCardsOpenTheirScreens() {
        open(R.id.smartSettingsCard);
        assertPage(1);
        assertCardsOpen(1, new int[]{R.id.cardView001, R.id.cardView002, R.id.cardView003, R.id.cardView004,
                        R.id.cardView005, R.id.cardView006},
                new Class<?>[]{ExtraSettingFirstFragment.class, ExtraSettingSecondFragment.class,
                        SmartSettingFirstFragment.class, SmartSettingSecondFragment.class,
                        SmartSettingThirdFragment.class, SmartBrightnessFragment.class});
    }

    @Test
    public void rootGainedWhileOpenStaysOnTheRootPageWhenReopened() throws Exception {
        denyRoot();
        open(R.id.smartSettingsCard);
        assertPage(0);
        grantRoot();
        leaveAndReturn();
        assertPage(1);
        back();
        // Leaving with back and tapping the card again must still open page 1, so the root page
        // outlasts the pause and resume.
        tap(R.id.smartSettingsCard);
        assertPage(1);
    }

    @Test
    public void aDoubleTapOnACardOpensItsScreen() {
        open(R.id.smartSettingsCard);
        doubleTap(R.id.cardView);
        assertTrue(shown() instanceof SmartSettingFirstFragment);
    }
}
