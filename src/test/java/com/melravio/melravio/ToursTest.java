/*
 * Robolectric tests that drive the tours screen and the screens it opens through the TourRun and
 * AppRun helpers, then compare visible texts, visibilities and adapter counts with fixed values.
 * State carries from step to step through Preferences, files under the app's external files
 * directory and the shadowed ConnectivityManager, so the order of steps inside a test matters. The
 * private helpers flatten views into strings so each assertion compares plain text or lists.
 */
package com.melravio.melravio;

import static com.melravio.melravio.TourRun.GARDENS;
import static com.melravio.melravio.TourRun.HIGHLIGHTS;
import static com.melravio.melravio.TourRun.QUICK;
import static com.melravio.melravio.TourRun.show;
import static com.melravio.melravio.TourRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.ui.CreditsActivity;
import com.melravio.melravio.ui.SettingsActivity;
import com.melravio.melravio.ui.SitesActivity;
import com.melravio.melravio.ui.SitesListActivity;
import com.melravio.melravio.ui.TicketInfoActivity;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tours screen and what it opens: getting and starting a tour, the prologue, site info, credits. */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    @Test
    public void getTourFreeOrPaidThenItsDownload() {
        ToursActivity tours = TourRun.openFetched();
        Preferences prefs = new Preferences(tours);
        // The first-tour-free flag picks Highlights' label: "not_used" gives "Get for free",
        // "used" gives the price.
        prefs.setFirstTourFree("not_used");
        assertEquals("Get for free", show(tours, HIGHLIGHTS));
        prefs.setFirstTourFree("used");
        assertEquals("Buy for 2.99", show(tours, HIGHLIGHTS));
        TourRun.tap(tours); // the billing stand-in lists nothing for sale
        // Tapping the priced tour records no purchase and leaves the download row hidden.
        assertFalse(prefs.isTourPurchased(1, 5));
        assertEquals(View.GONE, tours.findViewById(R.id.tv_doenload).getVisibility());

        // Removing siteInfo.json makes the next tap fetch the content again, announced by the
        // toast; the wait allows up to 30000 ms.
        new File(tours.getExternalFilesDir(null), "TJMHL/siteInfo.json").delete();
        TourRun.tap(tours);
        assertEquals("Fetching Content", ShadowToast.getTextOfLatestToast());
        assertTrue("content not fetched again", AppRun.await(() -> TourRun.fetched(tours), 30000));

        assertEquals("Get for free", show(tours, GARDENS));
        TourRun.tap(tours);
        // Taking the free Gardens tour records purchase 1, 3 alone, then asks about mobile data
        // before downloading.
        assertTrue(prefs.isTourPurchased(1, 3));
        assertFalse(prefs.isTourPurchased(1, 4) || prefs.isTourPurchased(1, 5)); // the free tour unlocks no paid one
        assertEquals("Mobile Data", shadowOf(TourRun.alert()).getTitle());
        // While the dialog is open the page already reads "Start Tour" and offers the download.
        assertEquals("Start Tour", text(tours, R.id.tv_tap));
        assertEquals("Download Contents", text(tours, R.id.tv_doenload));
        TourRun.press(AlertDialog.BUTTON_NEGATIVE); // "Download Anyway"
        // After "Download Anyway" the download row shows progress text that begins "Loading \n".
        assertTrue(show(tours, GARDENS).equals("Start Tour") && text(tours, R.id.tv_doenload).startsWith("Loading \n"));
        // Once the download has run, the download row is hidden again.
        TourRun.runDownload();
        assertEquals(View.GONE, tours.findViewById(R.id.tv_doenload).getVisibility());
    }

    @Test
    public void mapTourOpensTheNumberedListAndTourWithoutMapItsSites() {
        ToursActivity tours = TourRun.openFetched();
        RecyclerView list = (RecyclerView) TourRun.startGardens(tours).findViewById(R.id.ticket_info_scroll_view);
        List<String> rows = new ArrayList<>();
        // Reads the name of each row by adapter position, so the list holds every site in display
        // order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(TourRun.row(list, i), R.id.site_name_textView1));
        }
        // Tour_sites "2, 3, 9, 7" numbered in that order, between the intro and wrap-up sites
        assertEquals(Arrays.asList("Welcome to the Taj Mahal", "1. The Great Gate", "2. The Charbagh Garden",
                "3. The Taj Museum", "4. The Yamuna Terrace", "Before You Leave"), rows);

        tours = TourRun.back(tours);
        // Quick Visit is paid: the test stands in for a store purchase
        new Preferences(tours).set_Tour_Purchased(1, 4);
        assertEquals("Start Tour", show(tours, QUICK));
        TourRun.tap(tours);
        // A tour without a map skips the numbered list and opens the site pages directly: first
        // title "The Tomb", map icon hidden, three pages.
        SitesActivity sites = TourRun.settle(AppRun.follow(tours, SitesActivity.class));
        assertEquals("The Tomb", text(sites, R.id.title));
        assertEquals(View.GONE, sites.findViewById(R.id.map_imageView1).getVisibility());
        assertEquals(3, ((ViewPager) sites.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    /**
     * Taps the history entry, follows the SitesActivity it starts, and checks that neither the
     * next arrow nor the map icon is shown; used for both the online and the offline prologue.
     */
    static SitesActivity prologue(ToursActivity tours) {
        tours.findViewById(R.id.tv_history).performClick();
        SitesActivity prologue = TourRun.settle(AppRun.follow(tours, SitesActivity.class));
        assertEquals(View.GONE, prologue.findViewById(R.id.right_imageView3).getVisibility());
        assertEquals(View.GONE, prologue.findViewById(R.id.map_imageView1).getVisibility());
        return prologue;
    }

    /** The cards of the site pages, each after its page number, the last page first. */
    private static List<String> cards(SitesActivity sites) {
        ViewPager pager = (ViewPager) sites.findViewById(R.id.viewpager);
        List<String> cards = new ArrayList<>();
        // Counting down means a pager of 2 pages gives all of page 1's cards before page 0's, the
        // order the expected list is written in.
        for (int page = pager.getAdapter().getCount() - 1; page >= 0; page--) {
            for (String card : TourRun.cards(TourRun.page(pager, page))) {
                cards.add(page + " " + card);
            }
        }
        return cards;
    }

    @Test
    public void prologueShowsTheIntroductionTourWithoutNextArrow() {
        SitesActivity prologue = prologue(TourRun.openFetched());
        // The same list is expected online and after the offline restart below.
        List<String> cards = Arrays.asList("1 Shah Jahan and Mumtaz Mahal / Buy Audio", "1 Building the Taj / Buy Audio",
                "0 Welcome / Buy Audio", "0 Using this guide");
        assertEquals(cards, cards(prologue));
        // Buy Audio: the tour shown (Highlights) is not bought; the tours screen opens at it
        TourRun.row((RecyclerView) TourRun.page((ViewPager) prologue.findViewById(R.id.viewpager), 0)
                .findViewById(R.id.recyclerview), 0).findViewById(R.id.listen_textView3).performClick();
        // The started ToursActivity gets linked_tour_id 5, so the tours screen opens at that tour.
        assertEquals(5, AppRun.started(prologue, ToursActivity.class).getIntExtra("linked_tour_id", -1));

        // a later start of the app, offline (no tour page is selected yet; under 1 s has passed on the clock)
        ((HostApp) RuntimeEnvironment.getApplication()).onCreate();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // TourRun.open, unlike openFetched, fetches nothing.
        assertEquals(cards, cards(prologue(TourRun.open())));
    }

    /** A site-info card: its heading, then its rows, each of its visible columns joined by "|". */
    private static String infoCard(View card) {
        ViewGroup table = (ViewGroup) card.findViewById(R.id.table_layout);
        List<String> rows = new ArrayList<>();
        // Row 0 holds the heading; tv_heading supplies the heading text instead.
        for (int r = 1; r < table.getChildCount(); r++) { // 0 is the heading
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            List<String> columns = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                // Hidden columns are left out, but a visible empty column still adds a part:
                // "Friday|Closed|" is a row whose third column is visible and empty.
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
                    columns.add(((TextView) row.getChildAt(c)).getText().toString());
                }
            }
            // Rows are joined by "; " after the heading and ": ", e.g. "Tickets: Indian
            // visitors|INR 50; ...".
            rows.add(String.join("|", columns));
        }
        return text(card, R.id.tv_heading) + ": " + String.join("; ", rows);
    }

    @Test
    public void siteInfoShowsACardPerEntry() {
        ToursActivity tours = TourRun.openFetched();
        tours.findViewById(R.id.tv_site_info).performClick();
        // ll_child holds one card per site-info entry, five in all.
        ViewGroup cards = (ViewGroup) AppRun.follow(tours, TicketInfoActivity.class).findViewById(R.id.ll_child);
        assertEquals(5, cards.getChildCount());
        assertEquals("Timings: Days|Opens|Closes; Saturday to Thursday|30 min before sunrise|30 min after sunset; "
                + "Friday|Closed|", infoCard(cards.getChildAt(0)));
        assertEquals("Tickets: Indian visitors|INR 50; Foreign visitors|INR 1100; Main mausoleum|INR 200 extra; "
                + "Children under 15|Free", infoCard(cards.getChildAt(1)));
        // Only the start of the night-viewing card is checked.
        assertTrue(infoCard(cards.getChildAt(2)).startsWith("Night viewing: On five nights around each full moon"));
    }

    @Test
    public void creditsListTheMonumentCreditsAndTheFooter() {
        // Settings offers the credits only for an opened monument whose database is on the device
        assertEquals(View.GONE, SettingsTest.openSettings().findViewById(R.id.credits_card_view).getVisibility());
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved here so it can be restored after the offline open.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Opening the tours screen offline leaves the credits card hidden in Settings.
        TourRun.open();
        assertEquals(View.GONE, SettingsTest.openSettings().findViewById(R.id.credits_card_view).getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);
        // With the network restored, fetching content lets Settings show the credits card.
        TourRun.openFetched();
        SettingsActivity settings = SettingsTest.openSettings();
        settings.findViewById(R.id.credits_card_view).performClick();
        CreditsActivity credits = AppRun.follow(settings, CreditsActivity.class);
        RecyclerView list = (RecyclerView) credits.findViewById(R.id.credits_recyclerview);
        // Five credit rows: row 2 is the offline map with its uncertainty note, and row 4 is the
        // footer beginning "Credits:".
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Offline map", text(TourRun.row(list, 2), R.id.image_textView1));
        assertEquals("Building outlines are approximate.", text(TourRun.row(list, 2), R.id.uncertainity_textView3));
        assertTrue(text(TourRun.row(list, 4), R.id.credits_textView1).startsWith("Credits:"));
    }
}
