package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.melravio.ui.SitesActivity;
import com.melravio.melravio.ui.SitesListActivity;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.server.StubServer;
import com.melravio.tajmahal.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A tour taken as a user takes it: Home, the tours screen with its content fetched, getting, downloading, starting. */
final class TourRun {

    static final int HIGHLIGHTS = 0, GARDENS = 1, QUICK = 2; // pager positions (Tour_Order)
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    private TourRun() {
    }

    /** Opens the screen the activity started (as AppRun.follow), kept to come back to with back(). */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen, AppRun.started(from, screen)).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T back(T screen) {
        return (T) screens.get(screen).pause().resume().get();
    }

    static ToursActivity open() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ((RecyclerView) home.findViewById(R.id.rv_main)).findViewHolderForAdapterPosition(0).itemView.performClick();
        return follow(home, ToursActivity.class);
    }

    /** siteInfo.json, the monument DB, MapQuest.zip and boxes.json are on the device, whole. */
    static boolean fetched(ToursActivity tours) {
        String map = MyApp.get_monument_map_dirPath();
        File ext = tours.getExternalFilesDir(null), served = StubServer.start().dataDir().resolve("monuments/TJMHL").toFile();
        return new File(ext, "TJMHL/siteInfo.json").length() == new File(served, "siteInfo.json").length()
                && tours.getDatabasePath("TJMHL_android.sqlite").length() == new File(served, "TJMHL_android.sqlite").length()
                && new File(ext, map + "MapQuest.zip").length() == new File(served, "MapQuest.zip").length()
                && new File(ext, map + "boxes.json").length() == new File(served, "boxes.json").length();
    }

    static ToursActivity openFetched() {
        ToursActivity tours = open();
        assertTrue("content not fetched", AppRun.await(() -> fetched(tours), 30000));
        return tours;
    }

    /** Shows the tour at the pager position; returns the tap button's label. */
    static String show(ToursActivity tours, int position) {
        ViewPager pager = (ViewPager) tours.findViewById(R.id.vp_tour);
        if (pager.getCurrentItem() == position) {
            pager.setCurrentItem(1 - Math.min(position, 1), false); // to select it again
        }
        pager.setCurrentItem(position, false);
        return text(tours, R.id.tv_tap);
    }

    static void tap(ToursActivity tours) {
        tours.findViewById(R.id.tv_tap).performClick();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog (which hands the click on through the main looper). */
    static void press(int button) {
        alert().getButton(button).performClick();
        AppRun.await(() -> true, 0);
    }

    /** Runs the download service the app started, as the host would, to its end. */
    static void runDownload() {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.runStartedService(DownloadTourService.class);
        assertTrue("download did not finish", AppRun.await(() -> new Preferences(app).isTourDownloaded(1, 4), 60000));
        // the host's media player is given each audio file's length
        for (File f : new File(app.getExternalFilesDir(null), MyApp.get_monument_audio_dirPath()).listFiles()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(mp3Millis(f), 0));
        }
    }

    /** Length of a constant-bitrate MP3 file in ms: its size over the bitrate its first frame header gives. */
    static int mp3Millis(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            int i = 0;
            while ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) {
                i++;
            }
            boolean mpeg1 = (b[i + 1] & 0x18) == 0x18;
            int index = (b[i + 2] >> 4) & 15;
            int kbps = mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}[index]
                    : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}[index];
            return (int) ((b.length - i) * 8L / kbps);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gets the free Gardens Walk, leaves its download for later and starts it: its list of sites. */
    static SitesListActivity startGardens(ToursActivity tours) {
        assertEquals("Get for free", show(tours, GARDENS));
        tap(tours);
        press(AlertDialog.BUTTON_POSITIVE); // download "Later"
        tap(tours);
        return AppRun.follow(tours, SitesListActivity.class);
    }

    /** Opens the site at the position of a tour's list, with its cards loaded. */
    static SitesActivity site(SitesListActivity list, int position) {
        row((RecyclerView) list.findViewById(R.id.ticket_info_scroll_view), position).findViewById(R.id.tour_card_view)
                .performClick();
        return settle(follow(list, SitesActivity.class));
    }

    /** Lets a site screen load its cards (started after 250 ms, in the background). */
    static SitesActivity settle(SitesActivity sites) {
        AppRun.pass(Duration.ofMillis(300));
        assertTrue("no cards", AppRun.await(() -> ((ViewPager) sites.findViewById(R.id.viewpager)).getAdapter() != null, 20000));
        return sites;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static View row(RecyclerView list, int position) {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The page a pager shows at the position. */
    static View page(ViewPager pager, int position) {
        pager.setCurrentItem(position, false);
        pager.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The cards of a site page: title, and the audio action where one shows. */
    static List<String> cards(View page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerview);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            boolean audio = row.findViewById(R.id.listen_textView3).getVisibility() == View.VISIBLE;
            cards.add(text(row, R.id.title) + (audio ? " / " + text(row, R.id.listen_textView3) : ""));
        }
        return cards;
    }
}
