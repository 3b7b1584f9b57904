/*
 * Robolectric tests of the home screen's navigation drawer. Each test starts from a fully set-up
 * HomeScreen and fires drawer items by menu id. It then checks which screen is started or which
 * intent is sent. This covers the Rate item's store link, its fallback to the web page when no app
 * handles that link, and that rating turns off further rating requests.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.ui.FaqScreen;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.melravio.ui.SettingsActivity;
import com.melravio.tajmahal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private HomeScreen home;

    @Before
    public void openHome() {
        // setup() runs create, start and resume and makes the activity visible, so the drawer's
        // views exist before any item is selected.
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    /** Taps a drawer item, as the navigation view hands it to Home. */
    static void select(HomeScreen home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Opens an item's page and returns it as "title: text", for example "About: MelraVio is …", so
     * a single prefix check covers both the title and the body.
     */
    private String page(int item) {
        select(home, item);
        // About and FAQ both land on FaqScreen; only the action bar title and the faq_text content
        // tell them apart.
        FaqScreen screen = AppRun.follow(home, FaqScreen.class);
        return screen.getSupportActionBar().getTitle() + ": " + ((TextView) screen.findViewById(R.id.faq_text)).getText();
    }

    @Test
    public void settingsAboutFaqOpenAndRateSendsTheStoreThenStopsAsking() {
        select(home, R.id.nav_setting);
        AppRun.started(home, SettingsActivity.class);
        assertTrue(page(R.id.nav_about).startsWith("About: MelraVio is an audio visual guide"));
        assertTrue(page(R.id.nav_faq).startsWith("FAQ: How do I start a tour?"));

        select(home, R.id.nav_rate);
        // getNextStartedActivity takes the intent off the shadow's queue, so each launch can be
        // read only once.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.melravio.tajmahal", store.getDataString());
        assertFalse(new Preferences(home).should_Req_ForRating());
    }

    @Test
    public void rateWithoutAStoreAppOpensTheWebPage() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.melravio.tajmahal"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Only the http page resolves to an activity; nothing is registered for the market link.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the market intent fails and the app must fall back to the web
        // link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        select(home, R.id.nav_rate);
        // Only the data URI is compared, so the fallback intent's action and flags are left
        // unchecked.
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
        assertFalse(new Preferences(home).should_Req_ForRating());
    }
}
