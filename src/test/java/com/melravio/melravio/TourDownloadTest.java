/*
 * Exercises the tour download for tour 3 of monument 1 against a local stub server. It covers
 * progress and finish broadcasts, skipping files whose MD5 already matches, an error when a listed
 * file vanishes with success on a retry, cancelling before the first file, the mobile-data prompt
 * and the no-network toast. Setup collects every status broadcast into statuses and builds
 * ToursActivity. Each test sets the active network, calls MyApp.initiateDownloadTour, runs the
 * started service by hand and waits for a status other than running.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Monument_G;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.server.StubServer;
import com.melravio.tajmahal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TourDownloadTest {

    private Application app;
    private StubServer server;
    /**
     * Every status broadcast in arrival order. Tests index it by position, so it is cleared before
     * a second run.
     */
    private final List<Intent> statuses = new ArrayList<>();
    private ToursActivity tours;

    @Before
    public void openTours() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        // Drops requests left from earlier tests so request counts start at zero.
        server.clearRequests();
        // Filters on the app name as the action, which is the action the status broadcasts here
        // arrive on.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter(app.getString(R.string.app_name)));
        MyApp.setCur_selected_monument(DBManager.getInstance(app).getMonument(1));
        tours = Robolectric.buildActivity(ToursActivity.class).setup().get();
        assertTrue(AppRun.await(() -> tours.findViewById(R.id.tv_history).getAlpha() == 1f, 20000));
        // Tour 3 is the tour the downloads fetch; the first test checks the server saw tour_id=3.
        MyApp.current_tour_id = 3;
    }

    /**
     * A negative type clears the active network. Any other type gives a connected network of that
     * type, such as TYPE_WIFI or TYPE_MOBILE.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the download service the app started, as the host would, and returns its status broadcasts. */
    private List<Intent> runStartedService() {
        // Waits up to 30 s for any status other than STATUS_RUNNING, so it returns after FINISHED
        // or ERROR with statuses holding every broadcast sent so far.
        AppRun.runStartedService(DownloadTourService.class);
        assertTrue("download did not end", AppRun.await(() -> statuses.stream()
                .anyMatch(i -> i.getIntExtra("Status", 0) != DownloadTourService.STATUS_RUNNING), 30000));
        return statuses;
    }

    /**
     * Files under TJMHL/ plus dir; an absent directory gives an empty array instead of null.
     */
    private File[] downloaded(String dir) {
        File[] files = new File(app.getExternalFilesDir(null), "TJMHL/" + dir).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Counts requests for single audio or image files, which leaves out the tour list and other
     * calls.
     */
    private long fileRequests() {
        return server.requests().stream().filter(r -> r.contains("/uploads/monuments/TJMHL/audio/")
                || r.contains("/uploads/monuments/TJMHL/images/")).count();
    }

    @Test
    public void downloadsTheTourFilesWithProgressThenSkipsFilesWhoseMd5Matches() throws IOException {
        network(ConnectivityManager.TYPE_WIFI);
        MyApp.initiateDownloadTour();
        List<Intent> statuses = runStartedService();

        File[] audio = downloaded(app.getString(R.string.audio_dir_name));
        File[] images = downloaded(app.getString(R.string.image_dir_name));
        // Progress runs over all audio and image files. With 5 audio and 3 images, the texts go
        // from 1/8 at index 0 to 8/8 at index 7, and FINISHED follows at index 8.
        int total = audio.length + images.length;
        assertTrue(audio.length > 0 && images.length > 0);
        assertEquals("1/" + total, statuses.get(0).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(total + "/" + total, statuses.get(total - 1).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(DownloadTourService.STATUS_FINISHED, statuses.get(total).getIntExtra("Status", -1));
        // The preferences now mark the tour downloaded, and MyApp's downloading flag is cleared.
        assertTrue(new Preferences(app).isTourDownloaded(1, 3));
        assertFalse(MyApp.isDownloadingTour);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/tour/get?") && r.contains("tour_id=3&")));

        // a second download fetches only the file that no longer matches its MD5
        try (FileOutputStream out = new FileOutputStream(audio[0])) {
            // Overwriting audio[0] changes its MD5, so only that file is fetched again.
            out.write("damaged".getBytes());
        }
        server.clearRequests();
        statuses.clear();
        MyApp.initiateDownloadTour();
        runStartedService();
        assertEquals(1, fileRequests());
        // The fetched file is longer than the 7 bytes written over it.
        assertTrue(audio[0].length() > "damaged".length());
    }

    @Test
    public void aFileGoneFromTheServerFailsTheDownloadAndALaterOneCompletesIt() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // Gets the free Gardens Walk and picks Later, so no download runs until
        // initiateDownloadTour.
        TourRun.show(tours, TourRun.GARDENS);
        TourRun.tap(tours);
        TourRun.press(AlertDialog.BUTTON_POSITIVE); // got for free, download "Later"
        MyApp.initiateDownloadTour();
        AppRun.runStartedService(DownloadTourService.class);
        // the list has come (its answer waits on the main looper) when the server loses a file it listed
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && server.requests().stream().noneMatch(r -> r.contains("/tour/get?")); ) {
            Thread.sleep(20);
        }
        // welcome.png is moved aside under a dot name so the server no longer finds it. The
        // finally puts it back even if the wait fails, so the retry and later tests see the full
        // data.
        Path held = server.dataDir().resolve("monuments/TJMHL/images/welcome.png");
        Path aside = held.resolveSibling(".welcome.png");
        Files.move(held, aside);
        try {
            assertTrue(AppRun.await(() -> statuses.stream()
                    .anyMatch(i -> i.getIntExtra("Status", 0) != DownloadTourService.STATUS_RUNNING), 30000));
        } finally {
            Files.move(aside, held);
        }
        // The last broadcast is STATUS_ERROR, the tour stays not downloaded, and the tours
        // screen's button shows the download label again.
        assertEquals(DownloadTourService.STATUS_ERROR, statuses.get(statuses.size() - 1).getIntExtra("Status", -1));
        assertFalse(new Preferences(app).isTourDownloaded(1, 3));
        assertEquals(app.getString(R.string.download_contents), TourRun.text(tours, R.id.tv_doenload));

        // Clearing statuses makes the last index the retry's final broadcast.
        statuses.clear();
        MyApp.initiateDownloadTour();
        assertEquals(DownloadTourService.STATUS_FINISHED, runStartedService().get(statuses.size() - 1).getIntExtra("Status", -1));
        assertTrue(new Preferences(app).isTourDownloaded(1, 3));
    }

    @Test
    public void stoppingCancelsBeforeTheNextFile() {
        network(ConnectivityManager.TYPE_WIFI);
        MyApp.initiateDownloadTour();
        // The stop flag is set after the start but before the service runs, so the service cancels
        // before its first file and no file request is made.
        MyApp.isDownloadStopped = true;
        List<Intent> statuses = runStartedService();
        Intent last = statuses.get(statuses.size() - 1);
        assertEquals(DownloadTourService.STATUS_ERROR, last.getIntExtra("Status", -1));
        assertEquals(app.getString(R.string.cancelled), last.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, fileRequests());
        // The stop flag is reset after the cancel.
        assertFalse(MyApp.isDownloadStopped);
        assertFalse(new Preferences(app).isTourDownloaded(1, 3));
    }

    @Test
    public void onMobileDataTheAppAsksFirst() {
        network(ConnectivityManager.TYPE_MOBILE);
        MyApp.initiateDownloadTour();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cellular_data_text), shadowOf(prompt).getMessage().toString());
        // On mobile data no service starts until the user answers the prompt.
        assertNull(shadowOf(app).peekNextStartedService());
        // The negative button goes ahead with the download. Its click is handed on through the
        // main looper, which is idled before the started service is checked.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The started service intent carries the current monument as a serializable extra, with
        // the code TJMHL.
        Monument_G monument = (Monument_G) shadowOf(app).peekNextStartedService().getSerializableExtra("monument");
        assertEquals("TJMHL", monument.getCode());
    }

    @Test
    public void withoutNetworkNothingStarts() {
        // With no active network the app shows the no-internet toast and starts nothing.
        network(-1);
        MyApp.initiateDownloadTour();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
