/*
 * Acts as the process-wide hub of the app: the Application object keeps the selected monument,
 * tour and download state, and the current activity context, in static fields that screens read
 * and write directly. onCreate stores the singleton, starts location updates, sets up analytics
 * and builds the Retrofit client that the two service getters hand out. The map helpers load a
 * monument's scroll boxes from its map folder and match geo points to them. The download helpers
 * check storage, connectivity and the busy flags before starting the tour download service. Most
 * static helpers need onCreate to have run and set_cur_cntxt to hold a live activity.
 */
package com.melravio.melravio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.melravio.melravio.data.Monument_G;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.retrofitservice.ApiServices;
import com.melravio.melravio.retrofitservice.GetOtherToursService;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.melravio.utils.InternetConnectionDetector;
import com.melravio.melravio.utils.ScrollBox;
import com.melravio.melravio.utils.StructSite;
import com.melravio.tajmahal.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import io.branch.referral.Branch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * The application object is its own LocationListener, so fixes from the network and GPS providers
 * arrive in onLocationChanged and stay available to any screen through get_User_Location.
 */
public class MyApp extends Application implements
        LocationListener {

    // Application object to initialize all the components
    private static MyApp mInstance;
    // constants for application
    public static final String Monument_uploads_url = "https://api.tourguide.example/v2/uploads/monuments/";
    /**
     * When false, showToast(title, showToastFlag) calls show nothing.
     */
    public static final boolean showToastFlag = false;
    /**
     * Set by initialize_boxes to the selected monument's map folder under the app's external files
     * directory; null until that first runs.
     */
    public static File osmdroid_Path;
    public static final int FIRST_PAGE = 0;
    public static final int LOOPS = 10;
    public static final int PAGES = 4;
    public static final float BIG_SCALE = 1.0f;
    public static final float SMALL_SCALE = 0.8f;
    /**
     * Set to true in onCreate.
     */
    public static boolean runOnPhone = false;// need to tell if runnign on phone
    // or tab;

    public static int current_tour_id = -1;
    /**
     * Read as the tour id for introduction flows; nothing here changes it.
     */
    public static int introduction_tour_id = 1;

    /**
     * Returned by getGlobal_db_name and replaceable through setGlobal_db_name.
     */
    private static String global_db_name = "captivatourdb.sqlite"; // global db
    // with Which
    // has
    // list of
    // all the
    // monuments
    private static int cur_tour_id = -1;
    /**
     * The monument every per-monument path and database-name helper builds on; those helpers
     * dereference it, so they need a selection first.
     */
    private static Monument_G cur_selected_monument = null;

    // object to hold the current downloading monument id
    public static int cur_downloading_mon_id = -1;
    /**
     * Remembers which monument code scrollBoxes was last loaded for, so initialize_boxes re-parses
     * boxes.json only when the selection changes. It starts empty and is set only after a full
     * parse succeeds.
     */
    private static String scroll_box_moncode = "";// monument code to hold code
    // for which scroll box is
    // initialized
    public static int otherMapTileSize = 26616266;

    public static int monumentMapTileSize = 3972859;
    public static int sqlitFileSize = 1415168;

    /**
     * Minimum time between location updates, in milliseconds, as requestLocationUpdates reads it.
     */
    public static int minTimeForUpdate = 5000;
    /**
     * Minimum movement between location updates, in meters.
     */
    public static int minDstForUpdate = 1;
    /**
     * Upper bound on how many sites getNeighbours returns.
     */
    public static int noNeighbours = 3;
    /**
     * Tolerance in degrees that isInDelhi adds on every side of the box at index indexOfCity.
     */
    static double delhiError = 2;// defiened as when on a map mark with zoom
    // level
    public static List<ScrollBox> scrollBoxes;
    /**
     * Boxed Integer, so callers get an object rather than a primitive.
     */
    public static Integer minZoom = 2;

    public static String Tag = "Captiva Tour";


    // INDIA index

    public static int indexOfIndia = 1;
    /**
     * Index in scrollBoxes whose box getBoxOfGeoPoint tests with the widened isInDelhi check.
     */
    public static int indexOfCity = 2;
    public static int indexOfMonument = 3;


    public static boolean isIntroduction = false;

    /**
     * Set to true by startDownloadService; together with isDownloadingMapTies and
     * cur_downloading_mon_id it decides in startDownload whether a new download may begin.
     */
    public static boolean isDownloadingTour = false;
    /**
     * Copied from current_tour_id when a download starts, so later changes to the viewed tour do
     * not alter what the running download reports.
     */
    public static int cur_downloading_TourId = -1;


    //holds the current viewpager position of the ttour pager, sotmes required to know on which
    //tour user was when he/she clicked on the tour download

    public static int tourPagerCurrentPosition = -1;

    /**
     * Shared flag that other components read and write; nothing here changes it.
     */
    public static boolean isDownloadStopped = false;
    public static boolean isDownloadingMapTies = false;

    /**
     * Set to the wall-clock milliseconds when startDownloadService launches the service.
     */
    public static long downloadStartTime = 0;
    public static long downloadStopTime = 0;



    // instances of other classes

    private static ProgressDialog pDialog;


    /**
     * Base URL for every Retrofit service interface built in onCreate; relative paths in those
     * interfaces resolve against it.
     */
    public static final String APP_BASE_URL = "https://api.tourguide.example/v2/api/";

    /*
     * Always store current context of activity so that, can access, that is
	 * specious in case of media player activity
	 */
    private static Context mActivityContext;

    /**
     * Returns null until setCur_selected_monument is first called.
     */
    public static Monument_G get_cur_selected_monument() {
        return cur_selected_monument;
    }

    public static void setCur_selected_monument(Monument_G cur_selected_monument) {
        MyApp.cur_selected_monument = cur_selected_monument;
    }

    // singla ton method to get the instance of the APP
    public static MyApp getInstance() {
        // Set only in onCreate, so it is null for code that runs before the Application is
        // created.
        return mInstance;
    }

    public static int getCur_tour_id() {
        return cur_tour_id;
    }

    public static void setCur_tour_id(int cur_tour_id) {
        MyApp.cur_tour_id = cur_tour_id;
    }

    public static String getGlobal_db_name() {
        return global_db_name;
    }

    public static void setGlobal_db_name(String global_db_name) {
        MyApp.global_db_name = global_db_name;
    }

    /**
     * Example: a selected monument with code "ABC" gives "ABC_android.sqlite". Throws
     * NullPointerException when no monument is selected.
     */
    public static String get_Current_Monument_db_name() {
        return cur_selected_monument.getCode() + "_android" + ".sqlite";
    }

    public static boolean isConnectedToInterNet() {
        // Builds the detector on the current activity context, so set_cur_cntxt must have been
        // called first.
        InternetConnectionDetector con_detector = new InternetConnectionDetector(
                get_cur_cntxt());
        return con_detector.isConnectingToInternet();
    }

    /**
     * Needs a selected monument, because the map folder path is built from its code. The link step
     * runs on every call; the parse step runs only when the cached code differs.
     */
    public static void initialize_boxes() {
        osmdroid_Path = new File(mInstance.getExternalFilesDir(null),
                get_monument_map_dirPath());
        // osmdroid 4.3 reads tile archives from its fixed OSMDROID_PATH, so that folder is made a
        // link to the monument's map folder.
        File osmdroidLink = OpenStreetMapTileProviderConstants.OSMDROID_PATH;
        try {
            // The old entry is removed first, because createSymbolicLink fails when the target
            // path already exists; a failure here is only logged, and box loading still goes
            // ahead.
            osmdroidLink.delete();
            java.nio.file.Files.createSymbolicLink(osmdroidLink.toPath(), osmdroid_Path.toPath());
        } catch (Exception e) {
            Log.e("error", "initialize_boxes " + e.toString());
        }

        // Example: boxes were loaded for "ABC" and the user switches to "XYZ", so the codes differ
        // and the list is rebuilt from XYZ's boxes.json.
        if (!scroll_box_moncode.equals(cur_selected_monument.getCode())) {

            // The list is replaced before the file check, so a missing boxes.json leaves an empty
            // list. The cached code stays unchanged, so the next call tries again.
            scrollBoxes = new ArrayList<ScrollBox>();

            File jfile = new File(osmdroid_Path, "boxes.json");
            if (jfile.exists()) {
                try (InputStream is = new FileInputStream(jfile)) {
                    // The "\\A" delimiter makes the whole file one token; an empty file throws
                    // NoSuchElementException, which the catch below absorbs. The stream, which the
                    // scanner only wraps, closes on both paths.
                    String jsonTxt = new Scanner(is).useDelimiter("\\A").next();

                    JSONObject boxesJson = new JSONObject(jsonTxt);
                    // Each array element needs all eight keys; a missing key throws, leaving only
                    // the boxes parsed so far in the list and the cached code unchanged.
                    JSONArray boxesArray = boxesJson.getJSONArray("boxes");
                    for (int i = 0; i < boxesArray.length(); i++) {

                        JSONObject boxJson = boxesArray.getJSONObject(i);
                        scrollBoxes.add(new ScrollBox(boxJson.getInt("boxId"),
                                boxJson.getInt("parent_box_id"), boxJson
                                .getInt("minZoom"), boxJson.getInt("maxZoom"),
                                boxJson.getDouble("northLat"), boxJson
                                .getDouble("southLat"), boxJson
                                .getDouble("westLon"), boxJson
                                .getDouble("eastLon")));

                    }

                    // Recorded only after every box parsed, so a partial load is retried on the
                    // next call.
                    scroll_box_moncode = cur_selected_monument.getCode();
                } catch (Exception e) {
                    Log.e("error", "initialize_boxes " + e.toString());
                }
            }

        }

    }

    /**
     * Loads boxes lazily on the first call only; after that the cached list is used even if the
     * selected monument has changed.
     */
    public static ScrollBox getBoxOfGeoPoint(GeoPoint point) {
        if (scrollBoxes == null) {
            initialize_boxes();
        }
        int size = scrollBoxes.size();

        // Scans from the last box to the first, so later boxes in the file win over earlier ones.
        // The city box uses the widened test, and index 0 is the fallback, so the list must not be
        // empty here.
        for (int i = size - 1; i >= 0; i--) {
            // Example with delhiError 2: a city box spanning latitudes 28 to 29 accepts points
            // from 26 to 31. Every other index uses the exact bounds.
            if (i == indexOfCity) {
                if (isInDelhi(point, scrollBoxes.get(i))) {
                    return scrollBoxes.get(i);
                }
            } else {
                if (isInThisBox(point, scrollBoxes.get(i))) {
                    return scrollBoxes.get(i);
                }
            }
        }

        // Fallback when no box contains the point; index 0 is treated as the outermost box.
        return scrollBoxes.get(0);
    }

    /**
     * Bounds are inclusive on all four sides, so a point lying exactly on an edge counts as
     * inside. The test does not handle boxes that cross the antimeridian.
     */
    private static boolean isInThisBox(GeoPoint point, ScrollBox box) {
        double latitude = point.getLatitude();
        double longitude = point.getLongitude();

        boolean isLat = (latitude >= box.getSouthLat())
                && (latitude <= box.getNorthLat());

        boolean isLong = (longitude >= box.getWestLon())
                && (longitude <= box.getEastLon());

        return (isLat && isLong);

    }

    /**
     * Same inclusive test as isInThisBox, with each edge moved outward by delhiError degrees.
     */
    private static boolean isInDelhi(GeoPoint point, ScrollBox box) {
        double latitude = point.getLatitude();
        double longitude = point.getLongitude();

        boolean isLat = (latitude >= box.getSouthLat() - delhiError)
                && (latitude <= box.getNorthLat() + delhiError);

        boolean isLong = (longitude >= box.getWestLon() - delhiError)
                && (longitude <= box.getEastLon() + delhiError);

        return (isLat && isLong);

    }

    /**
     * The context is cast to Activity, so it must be one; the dialog is shown only while that
     * activity is not finishing, which avoids showing it on a closing window.
     */
    public static void show_Dialog(Context cntxt, String title, String msg,
                                   Boolean drop_touch) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cntxt);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(msg)

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // drop_touch is unboxed here, so it must not be null.
        alertDialog.setCanceledOnTouchOutside(drop_touch);

        if (!((Activity) cntxt).isFinishing()) {
            // show it
            alertDialog.show();
        }

    }

    /**
     * Measures each site's distance from the point, orders the entries by StructSite's ordering,
     * keeps at most noNeighbours of them, then drops the whole result if the first kept site is
     * more than 1000 meters away.
     */
    public static ArrayList<Site> getNeighbours(List<Site> sites,
                                                GeoPoint point) {

        ArrayList<Site> nSites = new ArrayList<Site>();
        int size = sites.size();
        List<StructSite> structSiteList = new ArrayList<StructSite>();

        for (int i = 0; i < size; i++) {
            Site siteI = sites.get(i);
            // A coordinate of exactly 0.0 marks a site with no location, so such sites are left
            // out of the ranking.
            if (siteI.getSiteLatitude() == 0.0
                    || siteI.getSiteLongitude() == 0.0)
                continue;

            GeoPoint sitepoint = new GeoPoint(siteI.getSiteLatitude(),
                    siteI.getSiteLongitude());
            // osmdroid's distanceTo returns meters as an int.
            double distance = point.distanceTo(sitepoint);

            StructSite structSite = new StructSite(distance, siteI);
            // Appending at size() is the same as a plain add.
            structSiteList.add(structSiteList.size(), structSite);

        }

        Collections.sort(structSiteList);

        // Stops early when fewer sites qualify. Example: with 2 located sites and noNeighbours 3,
        // both are returned.
        for (int i = 0; i < noNeighbours && i < structSiteList.size(); i++) {

            nSites.add(structSiteList.get(i).site);
        }

        GeoPoint sitepoint = null;
        if (nSites.size() > 0) {
            sitepoint = new GeoPoint(nSites.get(0).getSiteLatitude(), nSites
                    .get(0).getSiteLongitude());
        }

        // Example: if the first kept site is 1500 m from the point, an empty list is returned even
        // when other sites made the cut. An empty input also yields an empty list.
        if (sitepoint != null && point.distanceTo(sitepoint) > 1000) {
            nSites = new ArrayList<Site>();
        }

        return nSites;
    }

    public static void logD(String message) {
    }

    public static void showToast(String title) {
        // Concatenating with "" turns a null title into the text "null" rather than throwing.
        Toast.makeText(get_cur_cntxt(), "" + title, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String title, boolean showToast) {
        if (showToast)
            Toast.makeText(get_cur_cntxt(), "" + title, Toast.LENGTH_SHORT)
                    .show();
    }

    /**
     * Any earlier dialog is dismissed and replaced, so the static field refers to one dialog at a
     * time. The dialog is built on the current activity context and cannot be cancelled by the
     * user.
     */
    public static void showProgressDialog(String msg) {
        try {
            if (pDialog != null)
                pDialog.dismiss();

            pDialog = new ProgressDialog(get_cur_cntxt());
            pDialog.setMessage("" + msg);
            pDialog.setCancelable(false);
            if (!pDialog.isShowing()) {
                pDialog.show();

                // The message TextView exists only after show(), so the color is set after
                // showing.
                TextView tv1 = (TextView) pDialog
                        .findViewById(android.R.id.message);
                tv1.setTextColor(get_cur_cntxt().getResources().getColor(
                        android.R.color.black));
            }
        } catch (Exception e) {
            // Failures, such as a context that can no longer show windows, are logged and
            // swallowed.
            Log.e("Excep progress dialog", e.getMessage());
        }

    }

    public static void hideProgressDialog() {

        // Exceptions, including the case where no dialog was ever created, are swallowed, so
        // callers may call this at any time.
        try {
            if (pDialog.isShowing())
                pDialog.dismiss();
        } catch (Exception e) {
        }
    }

    public static Context get_cur_cntxt() {
        return mActivityContext;
    }

    /**
     * Screens register themselves here so that static dialogs, toasts and context lookups use a
     * live activity.
     */
    public static void set_cur_cntxt(Context context) {
        mActivityContext = context;
    }

    public static void showRetrofitErrorMessage(Throwable t) {

        // The three network-level exception types get the same connectivity message; any other
        // Throwable shows its localized message.
        if (t instanceof ConnectException) {


            getInstance().showToast("Check your internet connection and try again");
        } else if (t instanceof SocketException) {


            getInstance().showToast("Check your internet connection and try again");
        } else if (t instanceof UnknownHostException) {


            getInstance().showToast("Check your internet connection and try again");
        } else {


            getInstance().showToast(t.getLocalizedMessage());
        }
    }


    private ApiServices mApiServices;

    private GetOtherToursService mGetOtherToursService;
    private Retrofit retrofit;

    private Location currentLocationPoint = null;

    private static final int final_download_tour_id = 1;


    /**
     * Streams the file through MD5 in 8 KB chunks and returns the 32-character lowercase hex
     * digest, or an empty string if reading fails or MD5 is unavailable.
     */
    public static String getCheckSum(String path) {
        String checksum = "";
        InputStream in = null;


        try {
            int numOfBytesRead;
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            while ((numOfBytesRead = in.read(buffer)) > 0)
                md.update(buffer, 0, numOfBytesRead);
            byte[] hash = md.digest();

            StringBuffer sb1 = new StringBuffer("");
            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces three hex digits so that dropping the first keeps a leading
                // zero. Example: byte 0x0a gives 266, which is "10a", and that becomes "0a".
                sb1.append(Integer.toString((hash[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }

            checksum = sb1.toString();

        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {

            // The stream is closed on every path, including a failed read.
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return checksum;
    }


    @Override
    public void onCreate() {

        super.onCreate();


        // Stored first, so the static helpers that use mInstance work during the rest of startup.
        mInstance = this;
        runOnPhone = true;



        Branch.getAutoInstance(this);


        // Registers for location updates only if the location permission is already granted;
        // otherwise get_User_Location stays null.
        initializeLocationManager();

        // Enable Flurry Debug Logging
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);

        // initialize the facebook sdk & register the app there
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Create a unique anonymous id for each user
        String androidId = Settings.Secure.getString(MyApp.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The raw device id is hashed before it is given to analytics, and it is set only when the
        // hash is non-empty, before FlurryAgent.init runs.
        androidId = getHashedUserId(androidId);
        if (androidId != null && androidId.length() > 0) {
            FlurryAgent.setUserId(androidId);
        }

        // embed appKey in strings.xml file and use that one
        FlurryAgent.init(MyApp.this, getString(R.string.flurry_key));


        // Turns off HTTP keep-alive for URL connections across the process.
        System.setProperty("http.keepAlive", "false");

        // build retrofit client
        buildRetrofitClient();

        // Needs retrofit, so buildRetrofitClient must run first.
        mApiServices = retrofit.create(ApiServices.class);
        mGetOtherToursService = retrofit.create(GetOtherToursService.class);


    }


    /**
     * Builds one Retrofit instance on APP_BASE_URL, with Gson conversion and an OkHttp client that
     * logs full request and response bodies. Connection setup times out after 60 seconds, and
     * reads and writes after 100 seconds.
     */
    private void buildRetrofitClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // let us create a client for our retrofit
        OkHttpClient httpClient = new OkHttpClient();

        // logging client for retrofit
        httpClient.interceptors().add(logging);


        httpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        httpClient.setReadTimeout(100, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(100, TimeUnit.SECONDS);

        retrofit = (new Retrofit.Builder()).addConverterFactory(GsonConverterFactory.create())
                .client(httpClient).baseUrl(APP_BASE_URL).build();
    }



    /**
     * Null until onCreate has finished building the client.
     */
    public ApiServices getmApiServices() {
        return mApiServices;
    }



    public GetOtherToursService getOtherToursService() {
        return mGetOtherToursService;
    }

    /**
     * Returns available space on external storage in MB
     *
     * @return
     */
    public long getAvailableSpaceInMB() {

        // Stays -1 if StatFs fails; the MB division below then truncates it to 0.
        long availableSpace = -1L;


        try {
            // Measures the volume holding the current activity's external files directory, so a
            // current context must be set.
            StatFs stat = new StatFs(mActivityContext.getExternalFilesDir(null) + "");
            // The cast to long comes before the multiply, so large volumes do not overflow int.
            // Example: 500000 blocks of 4096 bytes give 2048000000 bytes, which is 1953 MB.
            availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Convert bytes to MB
        availableSpace = availableSpace / (1024 * 1024);

        return availableSpace;
    }

    /**
     * Returns available space on the data partition in bytes
     *
     * @return
     */
    public long getAvailableSpaceInBytes() {

        // Returns -1 if StatFs fails.
        long availableSpace = -1L;

        try {
            StatFs stat = new StatFs(Environment
                    .getExternalStorageDirectory().getPath());
            // restat points the same StatFs at the data directory, so the figure is for the data
            // partition, not external storage.
            stat.restat(Environment.getDataDirectory().getPath());
            availableSpace = (long) stat.getAvailableBlocks()
                    * stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableSpace;
    }

    /**
     * On API 23 and higher, updates are registered only when fine location is already granted;
     * this code does not ask for the permission.
     */
    public void initializeLocationManager() {


        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initializeLocationManagerM();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                initializeLocationManagerM();
            }
        }
    }

    private LocationManager locationManager;

    private LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Registers for updates from the network provider and from GPS, each only if the device has
     * that provider and it is enabled. Both use the 5000 ms and 1 m limits.
     */
    private void initializeLocationManagerM() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // If neither fine nor coarse location is granted, the method returns here and GPS
            // registration is skipped as well.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeForUpdate, minDstForUpdate, this);
        }
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeForUpdate, minDstForUpdate, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Keeps the most recent non-null fix from either provider; later fixes replace earlier
        // ones whatever their accuracy.
        if (location != null) currentLocationPoint = location;


    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Null until the first fix arrives or when no provider was registered.
     */
    public Location get_User_Location() {

        return currentLocationPoint;
    }


    /**
     * Returns current location data as map of strings
     *
     * @return
     */
    public HashMap<String, String> getLocationData() {

        // Monument, tour and position entries are added only when a monument is selected. The
        // Wi-Fi and timestamp entries are added in every case.
        HashMap<String, String> loc_map = new HashMap<String, String>();

        if (cur_selected_monument != null) {

            loc_map.put(getString(R.string.monument_code),

                    get_cur_selected_monument().getCode());

            if (current_tour_id != -1) {

                // Added only when a tour is set; -1 means no tour.
                loc_map.put(getString(R.string.Tour_ID), current_tour_id + "");
            }

            // set the latitude and logitude data

            if (get_User_Location() != null) {

                Location location = get_User_Location();

                if (cur_selected_monument != null) {
                    GeoPoint geoPoint = new GeoPoint(cur_selected_monument.getLatitude(),
                            get_cur_selected_monument().getLongitude());

                    GeoPoint myGeoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

                    // Distance in meters from the monument to the user's last fix.
                    int dist = geoPoint.distanceTo(myGeoPoint);


                    // Example: at 12000 m the user counts as in the city but not at the monument;
                    // under 500 m both are "Yes"; beyond 30000 m both are "No".
                    if (dist > 30000) {

                        loc_map.put(getString(R.string.sitecity_or_not), "No");
                        loc_map.put(getString(R.string.siteMonument_or_not), "No");
                    } else {
                        loc_map.put(getString(R.string.sitecity_or_not), "Yes");
                        if (dist < 500) {

                            loc_map.put(getString(R.string.siteMonument_or_not), "Yes");
                        } else {
                            loc_map.put(getString(R.string.siteMonument_or_not), "No");
                        }
                    }
                }


                String provider = location.getProvider();

                // Latitude, longitude, accuracy and provider share one entry: the key is the four
                // resource names joined by commas, and the value is the four values in the same
                // order.
                loc_map.put(getString(R.string.latitude) + "," + getString(R.string.longitude) + ","
                        + getString(R.string.accuracy) + "," + getString(R.string.provider),
                        String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()) + ","
                                + location.getAccuracy() + "," + provider);
            } else {

                // These strings come from the current activity context, which must be set.
                String key = mActivityContext.getString(R.string.location);
                String val = mActivityContext.getString(R.string.not_found);
                loc_map.put(key, val);
            }

        }

        // SSID and BSSID are added only when the device is connected and the active network is
        // Wi-Fi.
        if (isConnectedToInterNet() && isOnWIFI(get_cur_cntxt())) { // check
            // on wifi
            WifiManager wifiMan = (WifiManager) get_cur_cntxt()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            loc_map.put(getString(R.string.SSID) + "," + getString(R.string.BSSID),
                    wifiInfo.getSSID() + "," + wifiInfo.getBSSID());


        }

        // Both entries use the same resource key, so the second put replaces the first and the map
        // keeps a single timestamp.
        loc_map.put(getString(R.string.timestamp), System.currentTimeMillis()
                + "");
        loc_map.put(mActivityContext.getString(R.string.timestamp) ,
                System.currentTimeMillis() + "");

        return loc_map;

    }


    /**
     * Returns the lowercase hex MD5 of the id's bytes, or null if MD5 is unavailable.
     */
    public String getHashedUserId(String androidId) {
        String hash = null;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(androidId.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 makes toHexString give three digits, and substring(1, 3) keeps the
                // last two. Example: byte 0x05 gives "105", which becomes "05".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }

            hash = sb.toString();

        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }


    public Boolean isSdCardExists() {

        // True only when external storage is in the mounted read-write state.
        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);

        return isSDPresent;
    }


    /**
     * Returns true if wifi is available or not
     *
     * @param applicationContext
     * @return
     */
    public boolean isOnWIFI(Context applicationContext) {
        // Uses the application's own connectivity service to read the type of the active network.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            boolean isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            return isWiFi;
        }
        return false;
    }

    /**
     * Entry point for the download button: it checks external storage before the connectivity and
     * busy checks in startDownload.
     */
    public static void initiateDownloadTour() {


        // check for the device having sd card or not
        if (MyApp.getInstance().isSdCardExists()) {
            startDownload();
        } else {
            MyApp.getInstance().showToast(mInstance.getString(R.string.sd_card_unavailable));
        }
    }

    /**
     * Order of checks: internet, then a running map-tile download, then a running tour download.
     * Only when neither download is running does it offer cellular confirmation or start right
     * away on Wi-Fi.
     */
    private static void startDownload() {

        // check if the internet is peresnt then check for the ongoing download
        // activity
        if (isConnectedToInterNet()) {

            if (!MyApp.isDownloadingMapTies) {
                if (!MyApp.isDownloadingTour) {

                    // Off Wi-Fi the user has to confirm before the download starts; on Wi-Fi it
                    // starts without asking.
                    if (!MyApp.getInstance().isOnWIFI(get_cur_cntxt())) {
                        showCellularDataPopup();
                    } else {

                        startDownloadService();
                    }
                } else {

                    // there are only monument map tiles that could be
                    // downloading now, so if download flag is present it
                    // carries the monument id for which the monument is
                    // downloading other wise it would be -1

                    if (MyApp.cur_downloading_mon_id != -1) {
                        // Example: if monument 7 is downloading and monument 7 is selected, the
                        // toast says "Downloading."; if monument 9 is selected, it names monument
                        // 7, looked up in the database. If cur_downloading_mon_id is -1, nothing
                        // is shown.
                        if (MyApp.cur_downloading_mon_id == MyApp
                                .get_cur_selected_monument().getId()) {
                            MyApp.showToast("Downloading.");
                        } else {

                            MyApp.showToast("Currently downloading "
                                    + DBManager
                                    .getInstance(
                                            MyApp.get_cur_cntxt())
                                    .getMonument(
                                            MyApp.cur_downloading_mon_id)
                                    .getName());

                        }
                    }
                }
            } else {

                MyApp.getInstance().showToast(mInstance.getString(R.string.maptiles_download_is_in_progress));

            }

        } else {
            MyApp.getInstance().showToast(mInstance.getString(R.string.no_internet));
        }

    }

    /**
     * Shown on the current activity context. "Later" only closes the dialog, and "Download Anyway"
     * closes it and starts the service.
     */
    private static void showCellularDataPopup() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(get_cur_cntxt());

        String message = mInstance.getString(R.string.cellular_data_text);
        // set title
        alertDialogBuilder.setTitle(mInstance.getString(R.string.cellular_data_title))
                .setMessage(message)
                .setPositiveButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                })

                .setNegativeButton("Download Anyway", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        startDownloadService();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Checks the map-tile flag again because the popup path reaches here after a delay. It sets
     * the shared busy flags and ids before starting the service, so startDownload turns away a
     * second request while this one runs.
     */
    private static void startDownloadService() {

        // CHECK FOR MONUMENT TILES
        if (!MyApp.isDownloadingMapTies) {
            MyApp.downloadStartTime = System.currentTimeMillis();
            MyApp.isDownloadingTour = true;
            MyApp.cur_downloading_TourId = MyApp.current_tour_id;
            MyApp.cur_downloading_mon_id = MyApp
                    .get_cur_selected_monument().getId();

            Intent downloadServiceIntent = new Intent(
                    mInstance.getApplicationContext(),
                    DownloadTourService.class);
            // The selected monument is passed as an extra, so Monument_G must be Parcelable or
            // Serializable.
            downloadServiceIntent.putExtra("monument",
                    MyApp.get_cur_selected_monument());
            downloadServiceIntent.putExtra("tour_id",
                    MyApp.cur_downloading_TourId);
            downloadServiceIntent.putExtra("requestId", 101);

            mInstance.startService(downloadServiceIntent);

        } else {

            Toast.makeText(MyApp.get_cur_cntxt(),

                    "Downloading maptiles is in progress, please try later",

                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Paths are relative, with leading and trailing slashes, ready to append to a base directory.
     */
    public static String get_global_audio_dirPath() {
        return "/" + mInstance.getString(R.string.audio_dir_name) + "/";
    }

    public static String get_global_image_dirPath() {
        return "/" + mInstance.getString(R.string.image_dir_name) + "/";
    }

    /**
     * Example: monument code "ABC" gives "/ABC/" followed by the audio folder name and "/"; a
     * monument must be selected.
     */
    public static String get_monument_audio_dirPath() {
        return "/" + cur_selected_monument.getCode() + "/"
                + mInstance.getString(R.string.audio_dir_name) + "/";
    }

    public static String get_monument_image_dirPath() {

        return "/" + cur_selected_monument.getCode() + "/"
                + mInstance.getString(R.string.image_dir_name) + "/";
    }

    public static String get_monument_map_dirPath() {
        return "/" + cur_selected_monument.getCode() + "/"
                + mInstance.getString(R.string.map_dir_name) + "/";
    }

    /**
     * Same layout as the no-argument form, but for any monument code, so no selection is needed.
     */
    public static String get_monument_map_dirPath(String mon_code) {
        return "/" + mon_code + "/"
                + mInstance.getString(R.string.map_dir_name) + "/";
    }

    /**
     * Copies the response body of an HTTP GET into file_path. The file is created or truncated
     * before the request, and any failure deletes it and rethrows.
     */
    public static void urlToFile(String url_str, String file_path)
            throws SocketTimeoutException, MalformedURLException, IOException,
            Exception {

        OutputStream output = new FileOutputStream(file_path);
        try {
            URL url = new URL(url_str);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();

            // Short limits: 4 seconds to connect and 2 seconds between reads; a stall raises
            // SocketTimeoutException to the caller.
            connection.setConnectTimeout(4000); // 4 sec
            connection.setReadTimeout(2000); // 2 sec
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                byte data[] = new byte[6096];
                int count;
                // Copies in 6096-byte chunks until read returns -1.
                while ((count = input.read(data)) > 0) {
                    // writing data to file

                    output.write(data, 0, count);
                }
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // A failed download leaves no partial file behind.
            new File(file_path).delete();
            throw e;
        } finally {
            // Runs after the delete in the catch, so the output stream is closed on both paths.
            output.close();
        }

    }

    public static void takeUserToRate(Activity activity) {


        // Opens the app's page in the installed store app through the market scheme.
        Uri uriForMarket = Uri.parse("market://details?id="+"com.melravio.tajmahal");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uriForMarket);

        try {
            activity.startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {

            // Reached when no activity handles the market scheme; opens the web store page through
            // the current context instead.
            MyApp.get_cur_cntxt().startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+"com.melravio.tajmahal"))));
        } catch (Exception e) {
            e.toString();
        }
        // The rating-prompt preference is updated whether or not a store page opened.
        Preferences mPreferences = new Preferences(activity);
        // set the should_reqForRating flag to false
        mPreferences.set_should_ReqForRating();

    }


}
