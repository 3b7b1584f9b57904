/*
 * Robolectric tests of the app's catalogue database. One test runs two launches of the home screen
 * against the stub server. It then checks the request log and the stored version: the first launch
 * downloads a newer catalogue, and the second only asks for the version again. The other test
 * places an outdated copy of the bundled catalogue on disk and checks that DBManager does not read
 * that copy's rows.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CatalogueUpdateTest {

    /**
     * Counts the recorded requests whose text contains the path anywhere, so a longer path that
     * includes it would also be counted.
     */
    private static long count(StubServer server, String path) {
        return server.requests().stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void startFetchesTheNewerCatalogueOnlyOnce() {
        StubServer server = StubServer.start();
        // Drops the requests logged before this point, so the counts checked at the end cover only
        // the two launches below.
        server.clearRequests();
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        prefs.setAppOpenedFirstTime();
        assertEquals(4, prefs.get_global_db_version());

        StartApp.launch(HomeScreen.class);
        // Polls for up to 20 s until the stored version reaches 5, and fails with the message if
        // it never does.
        assertTrue("catalogue not updated", AppRun.await(() -> prefs.get_global_db_version() == 5, 20000));
        // the new file is read from the app's next start on; the running helper may hold the old one open
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(MyApp.getGlobal_db_name()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "monuments"));
        // Closed before the second launch so that this read-only handle is not left open beside
        // the app's own.
        db.close();

        StartApp.launch(HomeScreen.class);
        // The second launch must ask for the latest version again, making 2 such requests in all,
        // while the download path below stays at the one request from the first launch.
        assertTrue(AppRun.await(() -> count(server, "get-latest-version") == 2, 20000));
        assertEquals(1, count(server, "/v2/api/index/get-db"));
        assertEquals(5, prefs.get_global_db_version());
    }

    @Test
    public void anOlderInstallsCatalogueIsReplacedByTheBundledOne() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath(MyApp.getGlobal_db_name());
        // The databases folder may not exist before anything has opened a database, and the copy
        // below needs it.
        file.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("dbs/" + MyApp.getGlobal_db_name())) {
            // Files.copy without options throws FileAlreadyExistsException if the target exists,
            // so this must run before anything creates the catalogue file.
            Files.copy(in, file.toPath());
        }
        // as an older version of the app left it: a monument short, at database version 3
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM monuments WHERE id = 2");
        db.setVersion(3);
        db.close();
        // With row 2 deleted and the version lowered to 3, the asserted count of 4 can only come
        // from a replaced file, not from the doctored one.
        assertEquals(4, DBManager.getInstance(app).getAllMonuments().size());
    }
}
