/*
 * Checks that opening the tours screen for monument 1 fetches its content. History and site info
 * fade in, siteInfo.json and the map files appear under the external files directory, and the
 * monument database lists four tours. Sites come back in the order of the ids asked for.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TourContentTest {

    @Test
    public void toursScreenFetchesTheMonumentContent() {
        // The tours screen reads the current monument from MyApp, so it is set before the build.
        MyApp.setCur_selected_monument(DBManager.getInstance(MyApp.getInstance()).getMonument(1));
        ToursActivity tours = Robolectric.buildActivity(ToursActivity.class).setup().get();
        File dir = tours.getExternalFilesDir(null);
        // An alpha of 1 on both views means each fade-in has finished.
        assertTrue(AppRun.await(() -> tours.findViewById(R.id.tv_history).getAlpha() == 1f
                && tours.findViewById(R.id.tv_site_info).getAlpha() == 1f, 20000));
        assertTrue(new File(dir, "TJMHL/siteInfo.json").length() > 0);
        // The map files can arrive after the text fades in, so they get their own wait of up to 20
        // s.
        assertTrue(AppRun.await(() -> new File(dir, "TJMHL/map/boxes.json").length() > 0
                && new File(dir, "TJMHL/map/MapQuest.zip").length() > 0, 20000));
        assertEquals(4, DBManager.getInstance().getAllTours().size());
        // sites come in the order of the ids asked for; an id without a row leaves no gap
        assertEquals(Arrays.asList("The Tomb", "The Great Gate"), DBManager.getInstance()
                .getAllSitesOfAMonument("4, 11, 2", true).stream().map(Site::getSiteName).collect(Collectors.toList()));
    }
}
