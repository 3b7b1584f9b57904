package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.ui.MapActivity;
import com.melravio.melravio.ui.SitesActivity;
import com.melravio.melravio.ui.SitesListActivity;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map of a tour, opened from the site list, on the monument's downloaded map files. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static final GeoPoint TAJ = new GeoPoint(27.1751, 78.0421);

    /** Home -> Taj Mahal -> its tours screen, once the monument's content has come from the server. */
    static ToursActivity toursWithContent() {
        ToursActivity tours = TourRun.openFetched();
        ((ViewPager) tours.findViewById(R.id.vp_tour)).setCurrentItem(1); // Gardens Walk, free
        return tours;
    }

    /** The map of the Gardens Walk: taken for free, started, then the site list's map icon. */
    static MapActivity openMap(ToursActivity tours) {
        TextView tap = (TextView) tours.findViewById(R.id.tv_tap);
        assertEquals(tours.getString(R.string.get_for_free), tap.getText().toString());
        tap.performClick();
        assertEquals(tours.getString(R.string.start_tour), tap.getText().toString());
        tap.performClick();
        SitesListActivity list = AppRun.follow(tours, SitesListActivity.class);
        list.findViewById(R.id.map_imageView1).performClick();
        return AppRun.follow(list, MapActivity.class);
    }

    static MapView map(MapActivity activity) {
        return (MapView) activity.findViewById(R.id.map);
    }

    static List<String> markerTitles(MapView map) {
        List<String> titles = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                titles.add(((Marker) overlay).getTitle());
            }
        }
        return titles;
    }

    static Marker marker(MapView map, String title) {
        return (Marker) map.getOverlays().get(markerTitles(map).indexOf(title));
    }

    /** A finger's tap just right of the marker's point (site markers hang right of it). */
    static void tap(MapView map, Marker marker) {
        Point p = map.getProjection().toPixels(marker.getPosition(), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + 3, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x + 3, p.y, 0));
        AppRun.pass(Duration.ofMillis(400));
    }

    /** Two fingers pinching in on the map's centre, by the given factor. */
    static void pinch(MapView map, float factor) {
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f, half = 140, end = half * factor;
        long t0 = SystemClock.uptimeMillis(), t = t0;
        map.dispatchTouchEvent(fingers(t0, t, MotionEvent.ACTION_DOWN, cx, cy, half, 1));
        map.dispatchTouchEvent(fingers(t0, t += 30, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), cx, cy, half, 2));
        for (float h = half; h > end; ) {
            h = Math.max(end, h - 15);
            map.dispatchTouchEvent(fingers(t0, t += 30, MotionEvent.ACTION_MOVE, cx, cy, h, 2));
        }
        map.dispatchTouchEvent(fingers(t0, t += 30, MotionEvent.ACTION_POINTER_UP | (1 << 8), cx, cy, end, 2));
        map.dispatchTouchEvent(fingers(t0, t + 30, MotionEvent.ACTION_UP, cx, cy, end, 1));
        AppRun.pass(Duration.ofMillis(100));
    }

    private static MotionEvent fingers(long down, long time, int action, float cx, float cy, float half, int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy + (i == 0 ? -half : half) / 2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static LocationManager locationOnAndGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        return lm;
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        return location;
    }

    /** The north-west corner of the area the map may scroll in. */
    static String corner(MapView map) {
        BoundingBoxE6 limit = map.getScrollableAreaLimit();
        return limit.getLatNorthE6() + " " + limit.getLonWestE6();
    }

    static int icon(MapActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mapOfATourShowsItsSitesOnTheMonumentTiles() {
        LocationManager lm = locationOnAndGranted();
        ToursActivity tours = toursWithContent();
        MapActivity activity = openMap(tours);
        MapView map = map(activity);

        // centred on the monument at zoom 18, kept inside the monument box
        assertEquals(18, map.getZoomLevel());
        assertEquals(TAJ.getLatitude(), map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(TAJ.getLongitude(), map.getMapCenter().getLongitude(), 1e-4);
        assertEquals("27179000 78038500", corner(map));
        // the tile under the monument comes from MapQuest.zip in the monument's map folder, with no data connection
        assertFalse(map.useDataConnection());
        Point px = TileSystem.LatLongToPixelXY(TAJ.getLatitude(), TAJ.getLongitude(), 18, null);
        MapTile tile = new MapTile(18, px.x / TileSystem.getTileSize(), px.y / TileSystem.getTileSize());
        assertTrue("tile not read from the archive", AppRun.await(() -> map.getTileProvider().getMapTile(tile) != null, 10000));

        // the walk's numbered sites, introduction and wrap-up left out; the help overlay hides once tapped
        assertEquals(Arrays.asList("The Great Gate", "The Charbagh Garden", "The Taj Museum", "The Yamuna Terrace"),
                markerTitles(map));
        View help = activity.findViewById(R.id.dummy_map_imageView2);
        assertTrue(help.isShown());
        help.performClick();
        assertFalse(help.isShown());

        // the first three sites start expanded: a tap opens the site; the fourth starts collapsed:
        // a tap expands it, the next opens it
        tap(map, marker(map, "The Great Gate"));
        Intent gate = AppRun.started(activity, SitesActivity.class);
        assertEquals("The Great Gate", ((ArrayList<Site>) gate.getSerializableExtra("sites"))
                .get(gate.getIntExtra("selectedSitePosition", -1)).getSiteName());
        tap(map, marker(map, "The Yamuna Terrace"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(map, marker(map, "The Yamuna Terrace"));
        SitesActivity site = AppRun.follow(activity, SitesActivity.class);
        assertEquals("The Yamuna Terrace", ((TextView) site.findViewById(android.support.design.R.id.title)).getText().toString());

        // each amenity button shows its markers and lights up, then hides them again
        int[][] buttons = {{R.id.food_court_ImageView02, R.drawable.food_court_on, R.drawable.food_court},
                {R.id.restroom_ImageView01, R.drawable.washroom_on, R.drawable.washroom},
                {R.id.photo_location_ImageView03, R.drawable.camera_on, R.drawable.camera}};
        int sites = markerTitles(map).size();
        for (int[] button : buttons) {
            activity.findViewById(button[0]).performClick();
            assertEquals(button[1], icon(activity, button[0]));
            assertTrue(markerTitles(map).size() > sites);
            activity.findViewById(button[0]).performClick();
            assertEquals(button[2], icon(activity, button[0]));
            assertEquals(sites, markerTitles(map).size());
        }

        // a fix by the river: the navigator marker comes first and the three nearest sites expand,
        // so the Great Gate, expanded at first, is now collapsed and a tap only expands it
        shadowOf(lm).simulateLocation(fix(27.17560, 78.04215));
        AppRun.pass(Duration.ofMillis(100));
        Marker me = (Marker) map.getOverlays().get(0);
        assertNull(me.getTitle());
        assertEquals(27.17560, me.getPosition().getLatitude(), 1e-6);
        tap(map, marker(map, "The Great Gate"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        View hint = activity.findViewById(R.id.no_accurate_location_textView1);
        assertEquals(View.GONE, hint.getVisibility());
        // a rough fix (25 m) by the gate shows the hint; the nearest placed sites are the gate, the garden and the
        // museum, which a tap opens: the wrap-up site, which opening a site added to the list, has no place
        Location rough = fix(27.17340, 78.04212);
        rough.setAccuracy(25);
        AppRun.pass(Duration.ofSeconds(5)); // the app takes a fix every 5 s at most
        rough.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(rough);
        AppRun.pass(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, hint.getVisibility());
        tap(map, marker(map, "The Taj Museum"));
        AppRun.started(activity, SitesActivity.class);

        // pinching out below the monument box's minimum zoom moves to the city box and its monument marker
        pinch(map, 1 / 16f);
        assertEquals(14, map.getZoomLevel());
        assertEquals("27300000 77900000", corner(map));
        assertTrue(markerTitles(map).contains("Taj Mahal"));
        assertFalse(markerTitles(map).contains("The Great Gate"));
        // its monument marker leads back into the monument box and its sites
        tap(map, marker(map, "Taj Mahal"));
        assertEquals(15, map.getZoomLevel());
        assertEquals("27179000 78038500", corner(map));
        assertTrue(markerTitles(map).contains("The Great Gate"));

        // the list icon opens the site list, the logo the tours screen
        activity.findViewById(R.id.site_list_imageView2).performClick();
        SitesListActivity list = AppRun.follow(activity, SitesListActivity.class);
        assertEquals(6, ((RecyclerView) list.findViewById(R.id.ticket_info_scroll_view)).getAdapter().getItemCount());
        activity.findViewById(R.id.logo_imageview).performClick();
        Intent back = AppRun.started(activity, ToursActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // the help overlay stays hidden on the next visit
        MapActivity again = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.dummy_map_imageView2).isShown());
    }

    @Test
    public void boxOfAPointIsTheInnermostBoxHoldingIt() {
        toursWithContent();
        assertEquals(3, MyApp.getBoxOfGeoPoint(TAJ).getBoxId());
        assertEquals(3, MyApp.getBoxOfGeoPoint(new GeoPoint(27.179, 78.046)).getBoxId()); // edges belong to the box
        assertEquals(2, MyApp.getBoxOfGeoPoint(new GeoPoint(27.1795, 78.0211)).getBoxId()); // Agra Fort
        // the city box reaches two degrees further on every side: Delhi falls in it
        assertEquals(2, MyApp.getBoxOfGeoPoint(new GeoPoint(28.6562, 77.241)).getBoxId());
        assertEquals(1, MyApp.getBoxOfGeoPoint(new GeoPoint(19.07, 72.88)).getBoxId()); // Mumbai
        assertEquals(0, MyApp.getBoxOfGeoPoint(new GeoPoint(51.5, -0.12)).getBoxId()); // London
        assertEquals(0, MyApp.getBoxOfGeoPoint(new GeoPoint(89, 0)).getBoxId()); // in no box at all
    }

    private static Site site(String name, String lat, String lon) {
        Site site = new Site();
        site.setSiteName(name);
        site.setSiteLatitude(lat);
        site.setSiteLongitude(lon);
        return site;
    }

    private static List<String> names(List<Site> sites) {
        List<String> names = new ArrayList<>();
        for (Site site : sites) {
            names.add(site.getSiteName());
        }
        return names;
    }

    @Test
    public void neighboursAreTheThreeNearestPlacedSitesWithinAKilometre() {
        List<Site> sites = Arrays.asList(site("gate", "27.17325", "78.04211"), site("garden", "27.17410", "78.04212"),
                site("unplaced", "0.0", "78.04215"), site("museum", "27.17370", "78.04110"),
                site("terrace", "27.17565", "78.04215"));
        assertEquals(Arrays.asList("terrace", "garden", "museum"), names(MyApp.getNeighbours(sites, new GeoPoint(27.1756, 78.04215))));
        assertEquals(Arrays.asList("gate", "garden"), names(MyApp.getNeighbours(sites.subList(0, 3), new GeoPoint(27.1725, 78.0421))));
        // about 900 m south of the gate still counts; about 1100 m does not
        assertEquals("gate", MyApp.getNeighbours(sites, new GeoPoint(27.16516, 78.04211)).get(0).getSiteName());
        assertTrue(MyApp.getNeighbours(sites, new GeoPoint(27.16336, 78.04211)).isEmpty());
    }

    @Test
    public void zoomingPastABoxLimitMovesBetweenBoxes() {
        LocationManager lm = locationOnAndGranted();
        toursWithContent();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView map = map(activity);
        pinch(map, 1 / 4f); // within the monument box's zooms: no move
        assertEquals(16, map.getZoomLevel());
        assertEquals("27179000 78038500", corner(map));
        map.getController().setZoom(13); // below its minimum: the city box, at its most detailed zoom
        assertEquals(14, map.getZoomLevel());
        assertEquals("27300000 77900000", corner(map));
        assertEquals(Arrays.asList("Taj Mahal"), markerTitles(map));
        map.getController().setZoom(12); // already below the monument's minimum: on up to India
        assertEquals(8, map.getZoomLevel());
        assertEquals("35700000 68100000", corner(map));
        map.getController().setZoom(10); // zooming in below the minimum: straight into the monument box
        assertEquals(15, map.getZoomLevel());
        assertEquals("27179000 78038500", corner(map));
        assertTrue(markerTitles(map).contains("The Great Gate"));

        // my location in the city: its box at its most detailed zoom, and no zooming in past it
        shadowOf(lm).simulateLocation(fix(27.1795, 78.0211));
        activity.findViewById(R.id.show_current_location_imageView2).performClick();
        assertEquals(14, map.getZoomLevel());
        assertEquals("27300000 77900000", corner(map));
        map.getController().setZoom(16);
        assertEquals(14, map.getZoomLevel());
    }

    @Test
    public void amenityTogglesKeepMyLocationFirstAndSayWhenThereAreNone() {
        LocationManager lm = locationOnAndGranted();
        ToursActivity tours = toursWithContent();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(tours.getDatabasePath("TJMHL_android.sqlite").getPath(), null, 0);
        db.delete("FoodCourt", null, null);
        db.close();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView map = map(activity);
        activity.findViewById(R.id.food_court_ImageView02).performClick();
        assertEquals(activity.getString(R.string.no_refreshment_stalls_available_), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.food_court, icon(activity, R.id.food_court_ImageView02));

        shadowOf(lm).simulateLocation(fix(27.1733, 78.0421));
        AppRun.pass(Duration.ofMillis(100));
        Marker me = (Marker) map.getOverlays().get(0);
        int before = markerTitles(map).size();
        activity.findViewById(R.id.restroom_ImageView01).performClick();
        activity.findViewById(R.id.photo_location_ImageView03).performClick();
        assertEquals(before + 3 + 4, markerTitles(map).size());
        activity.findViewById(R.id.restroom_ImageView01).performClick(); // rest rooms off, photo spots stay
        assertEquals(before + 4, markerTitles(map).size());
        assertEquals(me, map.getOverlays().get(0));
        activity.findViewById(R.id.photo_location_ImageView03).performClick();
        assertEquals(before, markerTitles(map).size());
        assertEquals(me, map.getOverlays().get(0));
    }

    @Test
    public void aMapTurnedWithTheScreenTakesFixesOnlyInItsNewScreen() {
        LocationManager lm = locationOnAndGranted();
        toursWithContent();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity before = controller.get();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(before));
        controller.recreate();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(before));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(controller.get()));
    }
}
