/*
 * Drives a started Gardens Walk through its site, read-card and listen screens under Robolectric,
 * checking what each screen shows and which screen each tap starts. Every test begins from the
 * same setup: the tours screen with its content fetched, the Gardens Walk got for free with its
 * download left for later, and site list row 2 opened as the site screen. The helpers card,
 * download, web and player reach into the pagers, the download dialog, the card web view and the
 * listen screen's private player. listenToSecondSite and leaveByTheIconAndComeBack chain those
 * steps for the two listen tests.
 */
package com.melravio.melravio;

import static com.melravio.melravio.TourRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.melravio.melravio.ui.ListenActivity;
import com.melravio.melravio.ui.ReadCardActivity;
import com.melravio.melravio.ui.SitesActivity;
import com.melravio.melravio.ui.SitesListActivity;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.tajmahal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** A started tour (the free Gardens Walk): its sites with their cards, reading and listening. */
@RunWith(RobolectricTestRunner.class)
public class SiteScreensTest {

    /**
     * Site list of the started Gardens Walk; setup opens the site screen from it.
     */
    private SitesListActivity list;
    /**
     * The site screen every test works on, opened at list position 2 and settled, so its pager
     * already has an adapter.
     */
    private SitesActivity sites;

    /**
     * Runs before each test, so each test starts on The Charbagh Garden at pager position 2 with
     * the tour's audio not yet downloaded.
     */
    @Before
    public void startGardensWalkAtTheGarden() {
        // openFetched waits until the local content files match the server's sizes, and
        // startGardens then gets the free tour and picks Later for its download.
        list = TourRun.startGardens(TourRun.openFetched());
        // site taps row 2 of the list and waits for the site screen to load its cards in the
        // background.
        sites = TourRun.site(list, 2);
    }

    /**
     * Returns the row of card index card on the page of site index site. page first selects and
     * lays out that position, so calling this moves the pager. For example, card(2, 1) is the
     * Charbagh Garden's second card, "Water and trees".
     */
    private View card(int site, int card) {
        View page = TourRun.page((ViewPager) sites.findViewById(R.id.viewpager), site);
        return TourRun.row((RecyclerView) page.findViewById(R.id.recyclerview), card);
    }

    /** Downloads the tour from the card's "Download Audio"; the pages show it once rebuilt (by an arrow). */
    private void download(View audio) {
        audio.performClick();
        TourRun.press(AlertDialog.BUTTON_NEGATIVE); // "Download Anyway"
        // Blocks until the preferences record the tour as downloaded, then gives the shadow media
        // player each audio file's length so playback ends on schedule.
        TourRun.runDownload();
    }

    /**
     * The card web view of the read screen's current card page. page re-selects the current item
     * and lays out the pager so that page can be found.
     */
    private static WebView web(ReadCardActivity read) {
        ViewPager pager = (ViewPager) read.findViewById(R.id.cardPager);
        return (WebView) TourRun.page(pager, pager.getCurrentItem()).findViewById(R.id.cardWebview);
    }

    /**
     * Lists each site page's cards, checks the extras a read tap sends, pages by the arrows after
     * a download, and checks the listen, linked-tour, map and title actions.
     */
    @Test
    public void sitesPageTheirCardsAndCardActionsOpenTheirScreens() {
        ViewPager pager = (ViewPager) sites.findViewById(R.id.viewpager);
        // Setup opened list row 2, so the pager starts on site index 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("The Charbagh Garden", text(sites, R.id.title));
        // each site's cards of this tour: the gate's second card is not in the Gardens Walk
        assertEquals(Arrays.asList("The Great Gate / Download Audio"), TourRun.cards(TourRun.page(pager, 1)));
        // The Charbagh Garden has two cards, and both offer Download Audio while the tour's audio
        // is absent.
        assertEquals(Arrays.asList("A garden of paradise / Download Audio", "Water and trees / Download Audio"),
                TourRun.cards(TourRun.page(pager, 2)));

        // Read on card 1 of site 2 sends both positions as extras; the -1 default makes a missing
        // extra fail the asserts.
        card(2, 1).findViewById(R.id.read_textview).performClick();
        Intent read = AppRun.started(sites, ReadCardActivity.class);
        assertEquals(1, read.getIntExtra("selectedCardPosition", -1));
        assertEquals(2, read.getIntExtra("selectedSitePosition", -1));

        // After this download the card's action reads Listen only once an arrow rebuilds the
        // pages, which the next click does.
        download(card(2, 0).findViewById(R.id.listen_textView3));
        // The right arrow moves the pager one site, from 2 to 3.
        sites.findViewById(R.id.right_imageView3).performClick();
        assertEquals("The Taj Museum", text(sites, R.id.title));
        assertEquals(Arrays.asList("The Taj Museum / Listen"), TourRun.cards(TourRun.page(pager, 3)));
        // With audio present, Listen starts ListenActivity; only the started intent is checked, so
        // no listen screen is built here.
        card(3, 0).findViewById(R.id.listen_textView3).performClick();
        AppRun.started(sites, ListenActivity.class);
        // The left arrow moves back from site 3 to site 2.
        sites.findViewById(R.id.left_imageView2).performClick();
        assertEquals(2, pager.getCurrentItem());

        card(5, 0).findViewById(R.id.list_image).performClick(); // "Before you leave" links the Gardens Walk
        // The intent is built into a real ToursActivity so its pager can be read; the pager lands
        // on position GARDENS.
        ToursActivity linked = Robolectric.buildActivity(ToursActivity.class,
                AppRun.started(sites, ToursActivity.class)).setup().get();
        assertEquals(TourRun.GARDENS, ((ViewPager) linked.findViewById(R.id.vp_tour)).getCurrentItem());

        // The map icon starts the site list, and a tap on the title then finishes the site screen.
        sites.findViewById(R.id.map_imageView1).performClick();
        AppRun.started(sites, SitesListActivity.class);
        sites.findViewById(R.id.title).performClick();
        assertTrue(sites.isFinishing());
    }

    /**
     * Joins the visibility codes of the left and right arrows with a space so one assertEquals
     * checks both; at the first site it gives INVISIBLE, then VISIBLE.
     */
    private String arrows() {
        return sites.findViewById(R.id.left_imageView2).getVisibility() + " "
                + sites.findViewById(R.id.right_imageView3).getVisibility();
    }

    /**
     * Arrows hide at the ends of the tour. Site 0 has no left arrow and site 5 no right arrow, and
     * a read screen on a site's only card hides previous (GONE) but keeps next.
     */
    @Test
    public void arrowsShowWhereThereIsASiteOrCardToGoTo() {
        assertEquals(View.VISIBLE + " " + View.VISIBLE, arrows());
        ((ViewPager) sites.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        // Position 0 is the first site, so only the left arrow hides.
        assertEquals(View.INVISIBLE + " " + View.VISIBLE, arrows());
        ((ViewPager) sites.findViewById(R.id.viewpager)).setCurrentItem(5, false);
        // Position 5 hides the right arrow, so it is the tour's last site.
        assertEquals(View.VISIBLE + " " + View.INVISIBLE, arrows());

        card(1, 0).findViewById(R.id.read_textview).performClick(); // the gate's only card
        // follow builds the read screen from the intent the site screen started.
        ReadCardActivity read = AppRun.follow(sites, ReadCardActivity.class);
        assertEquals(View.GONE, read.findViewById(R.id.previous_imageView1).getVisibility());
        assertEquals(View.VISIBLE, read.findViewById(R.id.next_imageView2).getVisibility());
    }

    /**
     * On the read screen, a card without audio hides its listen action and previous moves to the
     * prior card. The web view gets the card's HTML with a local image path, and Download Audio
     * turns into Listen after a download. Next past a site's last card opens the next site, and a
     * navigation link opens a tour.
     */
    @Test
    public void readCardsShowTheirTextMoveOnAndFollowTheDownload() {
        card(0, 1).findViewById(R.id.read_textview).performClick(); // "Using this guide" has no audio
        ReadCardActivity first = AppRun.follow(sites, ReadCardActivity.class);
        // Card 1 of site 0 has no audio, so its listen action is INVISIBLE and keeps its space.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.listen_textView3).getVisibility());
        // Previous moves to Welcome, card 0 of the same site, which does have audio to download.
        first.findViewById(R.id.previous_imageView1).performClick();
        assertEquals("Welcome", text(first, R.id.title));
        assertTrue(first.findViewById(R.id.listen_textView3).isShown());
        assertEquals("Download Audio", text(first, R.id.listen_textView3));
        // back pauses and resumes the site screen through the controller TourRun.follow kept, so
        // card() can work on it again.
        TourRun.back(sites);

        card(2, 0).findViewById(R.id.read_textview).performClick();
        ReadCardActivity read = AppRun.follow(sites, ReadCardActivity.class);
        assertEquals("A garden of paradise", text(read, R.id.title));
        // The HTML the card loaded, taken from the shadow web view's last loadDataWithBaseURL
        // call. Its image points into the app's external files directory.
        String html = shadowOf(web(read)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>A garden of paradise</h2><img src=\"" + read.getExternalFilesDir(null)
                + "/TJMHL/monument_images/charbagh.png\""));
        // This is the first card of its site, so previous is GONE.
        assertEquals(View.GONE, read.findViewById(R.id.previous_imageView1).getVisibility());
        assertEquals("Download Audio", text(read, R.id.listen_textView3));
        // A download started from the read screen turns its own action into Listen without paging
        // away.
        download(read.findViewById(R.id.listen_textView3));
        assertEquals("Listen", text(read, R.id.listen_textView3));

        read.findViewById(R.id.next_imageView2).performClick();
        assertEquals("Water and trees", text(read, R.id.title));
        assertEquals(View.VISIBLE, read.findViewById(R.id.previous_imageView1).getVisibility());
        read.findViewById(R.id.next_imageView2).performClick(); // past the site's last card: the next site
        // Next past the last card starts the site screen at site index 3 and finishes this read
        // screen.
        assertEquals(3, AppRun.started(read, SitesActivity.class).getIntExtra("selectedSitePosition", -1));
        assertTrue(read.isFinishing());

        TourRun.back(sites);
        // Card 0 of site 5 carries a navigation link to tour 3 in its HTML.
        card(5, 0).findViewById(R.id.read_textview).performClick();
        read = AppRun.follow(sites, ReadCardActivity.class);
        assertTrue(shadowOf(web(read)).getLastLoadDataWithBaseURL().data.contains("navigation://gototour/3"));
        // The test calls the client's shouldOverrideUrlLoading as a tap on the link would, and the
        // read screen then starts ToursActivity with linked_tour_id 3.
        shadowOf(web(read)).getWebViewClient().shouldOverrideUrlLoading(web(read), "navigation://gototour/3");
        assertEquals(3, AppRun.started(read, ToursActivity.class).getIntExtra("linked_tour_id", -1));
        read.findViewById(R.id.next_imageView2).performClick(); // the last card of the last site
        // Next on the tour's last card starts the tours screen instead of another site.
        AppRun.started(read, ToursActivity.class);
    }

    /**
     * Plays a card's audio. The data source is the card's mp3 in the audio directory, play/pause
     * toggles the shadow state, and a seek to 50 lands mid-track. The end of a card prompts Next
     * Item, the end of the site's last card prompts Next Point, and back ends the player.
     */
    @Test
    public void listenPlaysTheCardsAudioAndOffersTheNextItemAndSite() throws Exception {
        ListenActivity listen = listenToSecondSite();
        // The private player, read by reflection so its shadow state and data source can be
        // checked.
        MediaPlayer player = player(listen);
        ShadowMediaPlayer shadow = shadowOf(player);
        String audio = listen.getExternalFilesDir(null) + "/TJMHL/audio/";
        assertEquals(DataSource.toDataSource(audio + "garden.mp3"), shadow.getDataSource());
        assertEquals(State.STARTED, shadow.getState());
        View playPause = listen.findViewById(R.id.play_pause_imageview);
        playPause.performClick();
        assertEquals(State.PAUSED, shadow.getState());
        playPause.performClick();
        assertEquals(State.STARTED, shadow.getState());

        SeekBar bar = (SeekBar) listen.findViewById(R.id.seekBar);
        // Setting progress does not seek by itself; onStopTrackingTouch does, as when a finger
        // lifts off the bar.
        bar.setProgress(50);
        listen.onStopTrackingTouch(bar);
        // Lets pending main-looper work run before the position is read.
        AppRun.await(() -> true, 0);
        // The position after the seek, in whole seconds, equals half the duration in seconds plus
        // one. A 60000 ms track gives 60000 / 2000 + 1 = 31, so the position must fall between
        // 31000 and 31999 ms.
        assertEquals(player.getDuration() / 2000 + 1, player.getCurrentPosition() / 1000);

        // Advancing the clock by the time left plus 50 ms runs the track past its end, which
        // raises the Next Item dialog.
        AppRun.pass(Duration.ofMillis(player.getDuration() - player.getCurrentPosition() + 50));
        assertEquals("Next Item", shadowOf(TourRun.alert()).getTitle());
        TourRun.press(AlertDialog.BUTTON_POSITIVE); // "Play Now"
        // Play Now moves to the next card and loads water.mp3 into the same player, whose shadow
        // is still the one held above.
        assertEquals("Water and trees", text(listen, R.id.title));
        assertEquals(DataSource.toDataSource(audio + "water.mp3"), shadow.getDataSource());

        // Water and trees is the site's last card, so its end asks Next Point instead.
        AppRun.pass(Duration.ofMillis(player.getDuration() + 50));
        assertEquals("Next Point", shadowOf(TourRun.alert()).getTitle());
        TourRun.press(AlertDialog.BUTTON_POSITIVE); // "Open Now"
        // Open Now starts the site screen at site index 3.
        assertEquals(3, AppRun.started(listen, SitesActivity.class).getIntExtra("selectedSitePosition", -1));

        // Playback is restarted, and back then ends the player: the shadow state becomes END.
        playPause.performClick();
        assertTrue(player.isPlaying());
        listen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(State.END, shadow.getState());
        // The map icon shows on a tour listen screen.
        assertEquals(View.VISIBLE, listen.findViewById(R.id.map_imageView1).getVisibility());

        // the prologue has no map: its listen screen shows no map/list icon
        SitesActivity prologue = ToursTest.prologue(TourRun.open());
        // Reaches card 0 on page 0 of the prologue's pager with the same layout helpers card()
        // uses.
        TourRun.row((RecyclerView) TourRun.page((ViewPager) prologue.findViewById(R.id.viewpager), 0)
                .findViewById(R.id.recyclerview), 0).findViewById(R.id.listen_textView3).performClick();
        assertEquals(View.INVISIBLE, AppRun.follow(prologue, ListenActivity.class).findViewById(R.id.map_imageView1).getVisibility());
    }

    /** Downloads the audio from the second site's first card, pages away and back, and opens that card's listen screen. */
    private ListenActivity listenToSecondSite() {
        // A download first, so card 0 of site 2 can offer Listen.
        download(card(2, 0).findViewById(R.id.listen_textView3));
        // Paging right and then left rebuilds site 2's page so its action reads Listen.
        sites.findViewById(R.id.right_imageView3).performClick();
        sites.findViewById(R.id.left_imageView2).performClick();
        card(2, 0).findViewById(R.id.listen_textView3).performClick();
        // TourRun.follow keeps the controller, so back() can later pause and resume this listen
        // screen.
        return TourRun.follow(sites, ListenActivity.class);
    }

    /**
     * Reads ListenActivity's private mediaPlayer field by reflection. The tests call it again
     * after each step and keep no reference, so they see whatever player the field holds then.
     */
    private static MediaPlayer player(ListenActivity listen) throws Exception {
        Field field = ListenActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(listen);
    }

    /** Leaves by the list icon while the card plays, and comes back; the player, released, acts as a device's would. */
    private static void leaveByTheIconAndComeBack(ListenActivity listen) throws Exception {
        // The behavior is set on the player the field holds now, before the leave releases it.
        shadowOf(player(listen)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        listen.findViewById(R.id.map_imageView1).performClick();
        // Only the site list intent is checked; back then pauses and resumes the listen screen
        // through its kept controller.
        AppRun.started(listen, SitesListActivity.class);
        TourRun.back(listen);
    }

    /**
     * After each leave by the icon and return, next, play and a seek each set the card playing
     * again. Then a drag past the tour's last card starts ToursActivity exactly once.
     */
    @Test
    public void listenPlaysAgainAfterItsIconStoppedTheAudioAndADragPastTheTourEndOpensToursOnce() throws Exception {
        ListenActivity listen = listenToSecondSite();
        String audio = listen.getExternalFilesDir(null) + "/TJMHL/audio/";
        leaveByTheIconAndComeBack(listen);
        listen.findViewById(R.id.next_imageView2).performClick(); // the next card plays
        // After the return, water.mp3 for the next card is in the player the field now holds.
        assertEquals(DataSource.toDataSource(audio + "water.mp3"), shadowOf(player(listen)).getDataSource());
        assertTrue(player(listen).isPlaying());
        leaveByTheIconAndComeBack(listen);
        listen.findViewById(R.id.play_pause_imageview).performClick(); // play goes on with the card
        assertEquals(DataSource.toDataSource(audio + "water.mp3"), shadowOf(player(listen)).getDataSource());
        assertTrue(player(listen).isPlaying());
        leaveByTheIconAndComeBack(listen);
        SeekBar bar = (SeekBar) listen.findViewById(R.id.seekBar);
        bar.setProgress(50);
        listen.onStopTrackingTouch(bar); // a seek goes on with the card from there
        assertTrue(player(listen).isPlaying());

        // a finger drags the last site's only card on, past the end of the tour
        TourRun.back(sites);
        // Card 0 of site 5 is the tour's last card, so paging beyond it leads only to the tours
        // screen.
        card(5, 0).findViewById(R.id.listen_textView3).performClick();
        ListenActivity last = AppRun.follow(sites, ListenActivity.class);
        ViewPager pager = (ViewPager) last.findViewById(R.id.cardPager);
        TourRun.page(pager, 0); // laid out
        // All events share the down time t, and each move adds 20 ms to the event time.
        long t = SystemClock.uptimeMillis();
        // Down at x 400, then moves leftward by 30 px from 370 to 100 (10 moves), then up at 100:
        // a 300 px swipe toward a next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        for (int x = 370; x >= 100; x -= 30) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        // Every started intent is drained and only those for ToursActivity are counted, so two
        // starts would give 2 and fail.
        int tours = 0;
        for (Intent sent; (sent = shadowOf(last).getNextStartedActivity()) != null; ) {
            tours += sent.getComponent().getClassName().equals(ToursActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, tours);
    }
}
