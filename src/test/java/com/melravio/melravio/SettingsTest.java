package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.ui.CreditsActivity;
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

    private static SettingsActivity openSettings() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        DrawerTest.select(home, R.id.nav_setting);
        return AppRun.follow(home, SettingsActivity.class);
    }

    private static boolean checked(SettingsActivity settings, int button) {
        return ((RadioButton) settings.findViewById(button)).isChecked();
    }

    private static boolean applyShown(SettingsActivity settings) {
        return settings.getSupportActionBar().getCustomView().findViewById(R.id.apply_textview).getVisibility() == View.VISIBLE;
    }

    @Test
    public void savedChoicesShowApplySavesNewOnesForTheReadCardsAndCreditsOpen() {
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        prefs.setSelectedFontSize("large");
        SettingsActivity settings = openSettings();
        assertTrue(checked(settings, R.id.large_RadioButton05) && checked(settings, R.id.light_RadioButton03));
        assertTrue(!checked(settings, R.id.small_RadioButton06) && !checked(settings, R.id.dark_RadioButton01));
        assertTrue(!applyShown(settings));

        settings.findViewById(R.id.small_RadioButton06).performClick();
        settings.findViewById(R.id.dark_RadioButton01).performClick();
        assertTrue(applyShown(settings));
        settings.getSupportActionBar().getCustomView().findViewById(R.id.apply_textview).performClick();
        assertEquals("small", prefs.getSelectedFontSize());
        assertEquals("dark", prefs.getSelectedTheme());

        settings.findViewById(R.id.credits_card_view).performClick();
        AppRun.started(settings, CreditsActivity.class);

        ReadCardActivity read = RatingReminderTest.openReadCard();
        ViewPager pager = (ViewPager) read.findViewById(R.id.cardPager);
        WebView card = (WebView) pager.getChildAt(0).findViewById(R.id.cardWebview);
        String html = shadowOf(card).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("font-size: 12px;"));
        assertTrue(html.contains("site_dark.css"));
    }

    @Test
    public void applyShowsOnlyWhileAChoiceDiffersFromTheSavedOne() {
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
