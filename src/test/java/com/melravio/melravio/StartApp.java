package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.service.GcmIntentService;
import com.melravio.melravio.ui.FirstTimeSplash;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.melravio.ui.SplashScreen;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, from its launcher: the README's start command runs this class. It prints the
 * screens reached and what Home lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the launcher and follows it to the screen it opens once the splash animation ends. */
    static <T extends android.app.Activity> T launch(Class<T> next) {
        String stored = new Preferences(RuntimeEnvironment.getApplication()).getDeviceToken();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        System.out.println("Screen: SplashScreen");
        assertTrue("splash did not move on", AppRun.await(() -> {
            AppRun.pass(Duration.ofMillis(500));
            return splash.isFinishing();
        }, 20000));
        // the host runs the push registration the start sent; the app's service stores its id.
        // A start after an earlier one stored the id sends none and keeps that id.
        if (stored.isEmpty()) {
            assertTrue("no registration", AppRun.await(() -> shadowOf(splash).peekNextStartedService() != null, 20000));
        }
        String id = stored.isEmpty() ? AppRun.runStartedService(GcmIntentService.class).getStringExtra("registration_id") : stored;
        assertTrue("push id not stored", AppRun.await(() -> id.equals(new Preferences(splash).getDeviceToken()), 5000));
        System.out.println("Push id: " + id);
        T screen = AppRun.follow(splash, next);
        System.out.println("Screen: " + next.getSimpleName());
        return screen;
    }

    /** The rows Home shows: each location with the monuments listed under it, the main monument first. */
    static List<String> homeRows(HomeScreen home) {
        List<String> rows = new ArrayList<>();
        RecyclerView main = (RecyclerView) home.findViewById(R.id.rv_main);
        for (int i = 0; i < main.getAdapter().getItemCount(); i++) {
            main.scrollToPosition(i);
            main.measure(0, 0);
            main.layout(0, 0, 480, 800);
            View row = main.findViewHolderForAdapterPosition(i).itemView;
            TextView city = (TextView) row.findViewById(R.id.tv_city);
            if (city == null) {
                rows.add("Main monument: " + text(row, R.id.tv_mon));
                continue;
            }
            RecyclerView monuments = (RecyclerView) row.findViewById(R.id.rv_sec);
            StringBuilder line = new StringBuilder(city.getText());
            for (int m = 0; m < monuments.getChildCount(); m++) {
                line.append(m == 0 ? ": " : ", ").append(text(monuments.getChildAt(m), R.id.tv_mon));
            }
            rows.add(line.toString());
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().replace('\n', ' ');
    }

    @Test
    public void firstRunShowsWelcomeThenHome() {
        FirstTimeSplash welcome = launch(FirstTimeSplash.class);
        welcome.findViewById(R.id.btn_get_started).performClick();
        HomeScreen home = AppRun.follow(welcome, HomeScreen.class);
        System.out.println("Screen: HomeScreen");
        List<String> rows = homeRows(home);
        for (String row : rows) {
            System.out.println("  " + row);
        }
        assertEquals("Main monument: TAJ MAHAL", rows.get(0));
        assertTrue("bundled images not copied", new java.io.File(home.getExternalFilesDir(null),
                home.getString(R.string.image_dir_name) + "/tajmahal.png").exists());
        assertTrue(rows.contains("AGRA, India: AGRA FORT"));
        // the catalogue update at start may already have added a monument to Delhi
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("DELHI, India: RED FORT, QUTUB MINAR")));
    }

    @Test
    public void laterRunGoesStraightHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Preferences(app).setAppOpenedFirstTime();
        // an image an earlier run copied stays as it is, and the others are still copied
        String dir = app.getString(R.string.image_dir_name);
        File images = new File(app.getExternalFilesDir(null), dir);
        images.mkdirs();
        File copied = new File(images, "agrafort.png");
        Files.copy(app.getAssets().open(dir + "/agrafort.png"), copied.toPath());
        assertTrue(copied.setLastModified(1000000000000L));
        launch(HomeScreen.class);
        assertEquals("copied again", 1000000000000L, copied.lastModified());
        assertTrue(new File(images, "tajmahal.png").exists());
    }
}
