/*
 * Tests the settings screen, opened from the home drawer, with its font-size and theme radio
 * buttons. Saved choices start out checked. Apply appears in the action bar only while a choice
 * differs from the saved one, and pressing it writes the choices to Preferences. The read-card
 * screen then renders its HTML with the chosen font size and stylesheet. A contrast check,
 * computed from the relative luminance of each card's text over its background, confirms that the
 * cards stay readable in the dark theme.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.melravio.ui.ReadCardActivity;
import com.melravio.melravio.ui.SettingsActivity;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static SettingsActivity openSettings() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        DrawerTest.select(home, R.id.nav_setting);
        return AppRun.follow(home, SettingsActivity.class);
    }

    private static boolean checked(SettingsActivity settings, int button) {
        return ((RadioButton) settings.findViewById(button)).isChecked();
    }

    private static boolean applyShown(SettingsActivity settings) {
        // Apply sits in the action bar's custom view, not in the activity layout, so it is looked
        // up there.
        return settings.getSupportActionBar().getCustomView().findViewById(R.id.apply_textview).getVisibility() == View.VISIBLE;
    }

    /** Each card's text stands out from the card: a contrast of at least 4.5 (WCAG AA), the text's alpha blended in. */
    private static boolean readable(SettingsActivity settings) {
        for (int id : new int[] {R.id.download_card_view, R.id.credits_card_view}) {
            CardView card = (CardView) settings.findViewById(id);
            // The text colour comes from the card's first child and the background from the
            // default colour of its colour list.
            int text = ((TextView) card.getChildAt(0)).getCurrentTextColor(), back = card.getCardBackgroundColor().getDefaultColor();
            // The ratio is (lighter + 0.05) / (darker + 0.05), and max/min makes the order
            // irrelevant. Black on white gives 1.05 / 0.05 = 21. Blending the background over
            // itself leaves it unchanged whatever its alpha.
            double t = luminance(text, back) + 0.05, b = luminance(back, back) + 0.05;
            if (Math.max(t, b) / Math.min(t, b) < 4.5) {
                return false;
            }
        }
        return true;
    }

    private static double luminance(int color, int under) {
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set. For example, 0x80
        // gives 128/255 ≈ 0.502.
        double alpha = (color >>> 24) / 255.0, l = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            int shift = 16 - 8 * i;
            // Shifts of 16, 8 and 0 pick red, green and blue. Each channel is blended over the
            // colour underneath by alpha and then scaled to 0..1.
            double c = (alpha * (color >> shift & 0xff) + (1 - alpha) * (under >> shift & 0xff)) / 255;
            // This turns the gamma-encoded channel into linear light. For c = 0.5 it gives ((0.5 +
            // 0.055) / 1.055)^2.4 ≈ 0.214.
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    @Test
    public void savedChoicesShowApplySavesNewOnesForTheReadCardsInReadableColours() {
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        // Only the font size is saved. The light theme is expected to be checked because no theme
        // is stored.
        prefs.setSelectedFontSize("large");
        SettingsActivity settings = openSettings();
        assertTrue(checked(settings, R.id.large_RadioButton05) && checked(settings, R.id.light_RadioButton03));
        assertTrue(!checked(settings, R.id.small_RadioButton06) && !checked(settings, R.id.dark_RadioButton01));
        assertTrue(!applyShown(settings));

        settings.findViewById(R.id.small_RadioButton06).performClick();
        settings.findViewById(R.id.dark_RadioButton01).performClick();
        assertTrue(applyShown(settings));
        // Apply is pressed through the action bar view, the same path a user's tap takes.
        settings.getSupportActionBar().getCustomView().findViewById(R.id.apply_textview).performClick();
        assertEquals("small", prefs.getSelectedFontSize());
        assertEquals("dark", prefs.getSelectedTheme());

        assertTrue(readable(settings));
        // Apply keeps this screen; it opens in the dark theme next time, its cards' texts still readable
        assertTrue(readable(openSettings()));

        ReadCardActivity read = RatingReminderTest.openReadCard();
        ViewPager pager = (ViewPager) read.findViewById(R.id.cardPager);
        WebView card = (WebView) pager.getChildAt(0).findViewById(R.id.cardWebview);
        String html = shadowOf(card).getLastLoadDataWithBaseURL().data;
        // The small size must reach the card HTML as 12px.
        assertTrue(html.contains("font-size: 12px;"));
        assertTrue(html.contains("site_dark.css"));
    }

    @Test
    public void applyShowsOnlyWhileAChoiceDiffersFromTheSavedOne() {
        // Picking medium and light hides Apply again, so those are the saved choices in a fresh
        // run.
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.small_RadioButton06).performClick();
        assertTrue(applyShown(settings));
        settings.findViewById(R.id.medium_RadioButton04).performClick();
        assertTrue("Apply shown with the saved choices", !applyShown(settings));
        settings.findViewById(R.id.dark_RadioButton01).performClick();
        assertTrue(applyShown(settings));
        settings.findViewById(R.id.light_RadioButton03).performClick();
        assertTrue(!applyShown(settings));
    }
}
