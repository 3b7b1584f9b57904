/*
 * Shows the tours of the monument currently selected in MyApp as a swipeable pager, with one
 * action button whose label (free, buy with price, or start) is computed from purchase, download
 * and store-price state. onCreate sets up billing, builds the views, wires the listeners, then
 * probes for the site info file, the monument database and the map files, queuing downloads for
 * any that are missing. The click handlers branch on the button's displayed text, so tap() must be
 * re-run whenever that state changes: on page change, price query, download broadcast and
 * purchase. Purchases go through IabHelper, and their results come back through onActivityResult
 * to mPurchaseFinishedListener, which calls purchaseSuccess to record the tour in Preferences and
 * start the media download. Several MyApp static fields are shared with the rest of the app:
 * current_tour_id, cur_downloading_mon_id and isDownloadStopped.
 */
package com.melravio.melravio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Monument_G;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.data.Tour_G;
import com.melravio.melravio.data.Tour_M;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.fragments.TourFragment;
import com.melravio.melravio.inappbilling.IabHelper;
import com.melravio.melravio.inappbilling.IabResult;
import com.melravio.melravio.inappbilling.Inventory;
import com.melravio.melravio.inappbilling.Purchase;
import com.melravio.melravio.inappbilling.SkuDetails;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Members such as drawer, toolbar_drawer and the sign-in helpers are not declared here, so they
 * are inherited from BaseDrawerActivity.
 */
public class ToursActivity extends BaseDrawerActivity {


    /**
     * tv_tap is the main action button, and its click handler decides what to do from its current
     * text. tv_download shows either the download link or the progress of a running download.
     */
    private TextView tv_tap, tv_download;
    private ViewPager viewPager;
    private Monument_G monument;
    /**
     * Holds the last progress text received by DownloadStatusReceiver, so that tap() can show the
     * progress again after it recomputes the label.
     */
    private String status_loading = "";
    private Preferences preferences;
    /**
     * Filled once in initialize_views. Its order is the pager order, so viewPager.getCurrentItem()
     * is used as an index into it throughout.
     */
    private ArrayList<Tour_G> tourGlobals;
    /**
     * Set to the pager's tour at the moment a purchase flow is launched.
     */
    private Tour_G purchasing_tour_G = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tours);
        // Must run first, because initialize_views, the dialogs and the download checks all read
        // the context back through MyApp.get_cur_cntxt().
        MyApp.set_cur_cntxt(this);


        // Preferences must exist before check_download and tap() run, since both read purchase and
        // download flags from it.
        preferences = new Preferences(ToursActivity.this);
        tv_download = (TextView) findViewById(R.id.tv_doenload);
        monument = MyApp.get_cur_selected_monument();
        setUpIabHelper();
        initialize_views();
        setListeners();
        // Passing true means each missing piece is queued for download, and the history and
        // site-info buttons are dimmed until it arrives.
        check_download(true);
        showDownloadAudioReminderOnce();
        // Sign-in setup comes from the base class, and its results return through
        // onActivityResultForGoogleFacebook in onActivityResult.
        googleSignSetUp();
        facebook_login_init();

    }

    private void initialize_views() {
        tv_tap = (TextView) findViewById(R.id.tv_tap);
        downloadReceiver = new DownloadStatusReceiver();

        // The banner is looked up at externalFilesDir/<image_dir_name>/<monument image name>. If
        // that file is absent, the layout's default image stays.
        File imgFile = new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + "/" +
                getString(R.string.image_dir_name) + "/" + monument.getImage_name());
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView iv_mon = (ImageView) findViewById(R.id.iv_mon);
            iv_mon.setImageBitmap(myBitmap);
        }
        viewPager = (ViewPager) findViewById(R.id.vp_tour);
        // With clip-to-padding off, the 30px side padding and the -100px page margin let
        // neighbouring tour cards show and overlap at the edges.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(30, 0, 30, 0);
        viewPager.setPageMargin(-100);
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // For the centred page (position 0), |0-1| = 1 gives alpha 1 and scale 1. For a
                // neighbour at ±1 the value is 0, raised to the 0.5 floor, so alpha is 0.5 and
                // scale is 0.5/2+0.5 = 0.75. At ±0.5 the value is also 0.5.
                float normalizedposition = Math.max(Math.abs(Math.abs(position) - 1), 0.5f);
                page.setAlpha(normalizedposition);
                page.setScaleX(normalizedposition / 2 + 0.5f);
                page.setScaleY(normalizedposition / 2 + 0.5f);
            }
        });
        // The adapter reads this list live through getCount and getItem, so it must be assigned
        // before setAdapter.
        tourGlobals = DBManager.getInstance(MyApp.get_cur_cntxt()).getTourListOfMonument(MyApp.get_cur_selected_monument().getId());
        MyAdapter myAdapter = new MyAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myAdapter);
        // The adapter is also the page listener, so every swipe logs an event and recomputes the
        // button through tap().
        viewPager.addOnPageChangeListener(myAdapter);

        // The extra is matched against getTour_id_in_mon, not against the list index. For tours
        // with ids [2, 5, 7], an extra of 5 selects position 1. An id with no match falls back to
        // position 0.
        int linked_tour_id = getIntent().getIntExtra("linked_tour_id", -1);
        if (linked_tour_id != -1) {
            int pos = 0;
            for (int i = 0; i < tourGlobals.size(); i++) {
                if (tourGlobals.get(i).getTour_id_in_mon() == linked_tour_id) {
                    pos = i;
                    break;
                }
            }
            viewPager.setCurrentItem(pos);

        } else {

            if (tourGlobals.size() > 0) {
                viewPager.setCurrentItem(0);
                // When no tour is linked and there are at least two tours, the pager moves to the
                // second tour after one second. onTick has nothing to do because only the finish
                // matters.
                new CountDownTimer(1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (viewPager != null && tourGlobals.size() > 1) {
                            viewPager.setCurrentItem(1);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * The list must not be empty: with no tours, get(0) throws IndexOutOfBoundsException.
     */
    private Tour_G getCurrentTour() {
        return tourGlobals.get(viewPager.getCurrentItem());
    }

    /**
     * Recomputes tv_tap's label and tv_download's visibility and text for the tour under the
     * pager. The click handlers depend on that text, so this must run after any change in
     * purchase, download or price state.
     */
    private void tap() {


        int tourId = getCurrentTour().getTour_id_in_mon();
        // Published to MyApp so that the tap analytics, navigateToMapScreen and
        // download_images_audios all act on the tour that was last displayed.
        MyApp.current_tour_id = tourId;
        boolean isBought = preferences.isTourPurchased(monument.getId(), tourId);
        boolean isDownloaded = preferences.isTourDownloaded(monument.getId(), tourGlobals.get(viewPager.getCurrentItem()).getTour_id_in_mon());
        MyApp.showToast("isTourDownloaded" + isDownloaded, false);
        MyApp.showToast("isTourPurchased" + isBought, false);
        MyApp.showToast("Tour_id_in_mon()" + tourGlobals.get(viewPager.getCurrentItem()).getTour_id_in_mon(), false);
        boolean isDownloading;
        // "Downloading" is tracked per monument, not per tour: any running download for this
        // monument counts.
        if (MyApp.cur_downloading_mon_id == monument.getId()) {
            isDownloading = true;
        } else {
            isDownloading = false;
        }

        String str_tap = "";
        // For a tour not yet bought, the label is chosen in this order: the first-free-tour
        // preference, then an SKU containing "free" in any case, then the store price from skuMap,
        // and finally the tour's stored USD price.
        if (!isBought) {
            tv_download.setVisibility(View.GONE);

            Tour_G tour_g = tourGlobals.get(viewPager.getCurrentItem());

            {
                tv_download.setVisibility(View.GONE);
                if (preferences.isFirstTourFree()) {
                    str_tap = getString(R.string.get_for_free);
                } else if (tour_g.getSku_android().toLowerCase().contains("free")) {
                    str_tap = getString(R.string.get_for_free);
                } else if (skuMap != null && skuMap.containsKey(tour_g.getSku_android()))
                    str_tap = getString(R.string.buy_for) + " " + skuMap.get(tour_g.getSku_android()).getPrice();
                else {
                    // Used before the inventory query has filled skuMap, or when offline, because
                    // setUpIabHelper only queries while connected.
                    str_tap = getString(R.string.buy_for) + " " + tour_g.getSku_android_usd();
                }
            }

        } else {
            // For a bought tour, the download link is shown only while its media is missing. It
            // shows progress only if this monument is downloading and the user has not stopped it.
            str_tap = getString(R.string.start_tour);
            if (isDownloaded) {
                tv_download.setVisibility(View.GONE);
            } else {

                tv_download.setVisibility(View.VISIBLE);
                if (isDownloading && !MyApp.isDownloadStopped) {
                    tv_download.setText("Loading \n" + status_loading);
                } else {
                    tv_download.setText(getString(R.string.download_contents));
                }
            }

        }
        tv_tap.setText(str_tap);
    }

    private void setListeners() {
        tv_download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The "loading" test matches the "Loading \n" prefix written by tap() and by the
                // receiver. Stopping sets the shared MyApp flag, which tap() also reads.
                String str = ((String) ((TextView) view).getText()).toLowerCase();

                if (str.equalsIgnoreCase(getString(R.string.download_contents))) {
                    after_Buy_downloades(false);
                } else if (str.toLowerCase().contains("loading")) {
                    MyApp.isDownloadStopped = true;
                    tv_download.setText(getString(R.string.download_contents));
                }
            }
        });
        tv_tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics map gets the tour id and a cost, preferring the store's localised
                // price over the stored USD value.
                HashMap<String, String> tap_location = MyApp.getInstance().getLocationData();
                tap_location.put(MyApp.get_cur_cntxt().getString(R.string.Tour_ID), String.valueOf(MyApp.current_tour_id));
                Tour_G currentselectdTour = tourGlobals.get(viewPager.getCurrentItem());
                if (skuMap != null && skuMap.containsKey(currentselectdTour.getSku_android())) {
                    SkuDetails skuDetails = skuMap.get(currentselectdTour.getSku_android());
                    tap_location.put(MyApp.get_cur_cntxt().getString(R.string.tour_Cost), skuDetails.getPrice());
                } else {
                    tap_location.put(MyApp.get_cur_cntxt().getString(R.string.tour_Cost), String.valueOf(currentselectdTour.getSku_android_usd()));
                }
                // check_download(false) only probes for the files. If anything is missing, the
                // button's action does not run: online, it re-queues the downloads; offline, it
                // shows a toast.
                if (!check_download(false)) {
                    if (MyApp.isConnectedToInterNet()) {
                        MyApp.showToast("Fetching Content");
                        check_download(true);
                    } else {
                        MyApp.showToast(getString(R.string.no_internet));
                    }
                } else {

                    String str = ((String) ((TextView) v).getText()).toLowerCase();

                    // Dispatch is by label text compared with string resources, so changing those
                    // resources changes the behaviour here.
                    if (str.equalsIgnoreCase(getString(R.string.get_for_free))) {
                        FlurryAgent.logEvent(getString(R.string.get_Tour_Button), tap_location);
                        // currenttourid must be set before purchaseSuccess, which records the
                        // purchase under that id.
                        currenttourid = currentselectdTour.getTour_id_in_mon();
                        if (preferences.isFirstTourFree()) {
                            // first_free and free differ only in the purchaseType argument;
                            // purchaseSuccess logs both as "Free Tour".
                            purchaseSuccess(null, getString(R.string.first_free));
                        } else {
                            purchaseSuccess(null, getString(R.string.free));
                        }
                    } else if (str.equalsIgnoreCase(getString(R.string.start_tour))) {
                        FlurryAgent.logEvent(getString(R.string.start_tour), tap_location);

                        navigateToMapScreen();
                    } else if (str.contains("buy")) {

                        if (skuMap != null && skuMap.containsKey(currentselectdTour.getSku_android())) {
                            MyApp.showToast("initiatePurchaseTourFlow", false);

                            //if buying the current tour...then set the currenttour id
                            currenttourid = currentselectdTour.getTour_id_in_mon();
                            initiatePurchaseTourFlow(skuMap.get(currentselectdTour.getSku_android()).getSku());

                        }
                    } else {
                        // Any other label, such as an empty one, only produces a toast, and only
                        // when offline.
                        if (!MyApp.isConnectedToInterNet()) {
                            MyApp.showToast(getString(R.string.no_internet));
                        }
                    }
                }

            }
        });
        // TicketInfoActivity opens only once siteInfo.json exists; otherwise the tap queues its
        // download.
        findViewById(R.id.tv_site_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> tourData = MyApp.getInstance().getLocationData();
                FlurryAgent.logEvent(getString(R.string.site_Info_Button), tourData);
                if (check_download_siteInfo(false))
                    startActivity(new Intent(MyApp.get_cur_cntxt(), TicketInfoActivity.class));
                else
                    check_download_siteInfo(true);
            }
        });
        ((TextView) findViewById(R.id.tv_history)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> tourData = MyApp.getInstance().getLocationData();
                FlurryAgent.logEvent(getString(R.string.prologue_Button), tourData);
                // The history screen needs the monument database flag. It loads the introduction
                // tour by MyApp.introduction_tour_id and shows its sites in tour order, from
                // position 0, without a map.
                if (check_download_mon_db(false)) {
                    Tour_M my_tour_m = DBManager.getInstance().getTourById(MyApp.introduction_tour_id);
                    Intent sitesIntent = new Intent();
                    sitesIntent.putExtra("isNotIntroSite", false);

                    ArrayList<Site> SiteList = DBManager.getInstance().getAllSitesOfAMonument(my_tour_m.getTour_sites(), true);
                    SiteList = reOrderSites(my_tour_m.getTour_sites(), SiteList);
                    sitesIntent.putExtra("show_map", false);
                    sitesIntent.putExtra("sites", SiteList);
                    sitesIntent.putExtra("selectedSitePosition", 0);
                    sitesIntent.putExtra("cardsOrder", my_tour_m.getTour_Cards());

                    sitesIntent.setClass(MyApp.get_cur_cntxt(), SitesActivity.class);
                    MyApp.get_cur_cntxt().startActivity(sitesIntent);

                } else {
                    check_download_mon_db(true);
                }
            }
        });
    }

    /**
     * Supplies one TourFragment per tour. FragmentPagerAdapter keeps created fragments in the
     * FragmentManager, so getItem is called only for positions that have no fragment yet.
     */
    public class MyAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tourGlobals.size();
        }


        @Override
        public Fragment getItem(int position) {
            return TourFragment.getInstace(tourGlobals.get(position));
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int Position) {
            HashMap<String, String> tourData = MyApp.getInstance().getLocationData();
            // The logged Tour_ID is the tour's getId(), whereas tap() and the tap analytics use
            // getTour_id_in_mon().
            tourData.put(MyApp.get_cur_cntxt().getString(R.string.Tour_ID), "" + tourGlobals.get(viewPager.getCurrentItem()).getId());
            FlurryAgent.logEvent(getString(R.string.scroll_Tour_Options), tourData);
            tap();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The Yes button only opens the navigation drawer from the start edge; No just dismisses the
     * dialog.
     */
    private void logInRequiredAlertDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyApp.get_cur_cntxt());
        String title = "Log In Required!";

        String msg = "Please log in with your Google or Facebook account to get your first tour for free! Once logged in, you will be able to recover your purchased tours even if you delete the app, or even on another phone.We do not post on your behalf or bombard you with e-mails.";


        alertDialogBuilder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        drawer.openDrawer(GravityCompat.START);
                        dialog.cancel();
                    }
                })
                .setNeutralButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // This pairs with the registerReceiver call in onResume. The catch absorbs the
            // exception Android throws when the receiver is not registered.
            if (downloadReceiver != null)
                unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        // The context is reset before anything else, because other activities replace MyApp's
        // current context while this one is in the background.
        MyApp.set_cur_cntxt(this);

        super.onResume();
        toolbar_drawer(MyApp.get_cur_selected_monument().getName());

        IntentFilter intentFilter = new IntentFilter();

        // Only broadcasts whose action equals the app_name string reach DownloadStatusReceiver.
        // The receiver is created in initialize_views, so it exists before the first onResume.
        intentFilter.addAction(getString(R.string.app_name));
        registerReceiver(downloadReceiver, intentFilter);

    }

    /**
     * Its parameters are [0] the URL, [1] the target path and [2] a label kept in file_name.
     * MyApp.urlToFile runs off the main thread. On completion only the button alpha is refreshed,
     * and a failure leaves the buttons dimmed.
     */
    private class DownloadFilesTask extends AsyncTask<String, Void, Boolean> {
        String file_name = "";

        @Override
        protected Boolean doInBackground(String... url) {
            file_name = url[2];
            try {
                MyApp.urlToFile(url[0], url[1]);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        protected void onPostExecute(Boolean result) {
            set_btn_alpha();

        }

    }


    /**
     * Handles progress broadcasts for the tour media download and ignores those for other
     * monuments. Every broadcast must carry a "monument" extra, because equals is called on it.
     */
    public class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("Status", 0);
            String mon_id_downloading = intent.getStringExtra("monument");

            // The broadcast identifies the monument by its code, not its numeric id.
            if (mon_id_downloading.equals(monument.getCode())) {
                switch (resultCode) {
                    case DownloadTourService.STATUS_RUNNING:
                        status_loading = intent.getStringExtra(Intent.EXTRA_TEXT);
                        Log.d("downloadingstatus", "STATUS_RUNNING " + status_loading);
                        // The running state writes the label directly, without calling tap().
                        tv_download.setText("Loading \n" + status_loading);
                        break;
                    case DownloadTourService.STATUS_FINISHED:
                        setProgressBarIndeterminateVisibility(false);
                        // tap() picks up the new downloaded flag and hides the download link, or
                        // restores its label.
                        tap();
                        break;

                    case DownloadTourService.STATUS_ERROR:
                        String error = intent.getStringExtra(Intent.EXTRA_TEXT);
                        // A cancelled or a failed download has ended: the button leaves "Loading".
                        tap();
                        Log.d("STATUS_ERROR", "" + error);
                        break;
                }
            }

        }
    }


    private BroadcastReceiver downloadReceiver;


    /**
     * All three checks run before the result is combined, so a single call queues every missing
     * piece rather than stopping at the first.
     */
    private boolean check_download(boolean download) {
        boolean siteInfoPresent = check_download_siteInfo(download);
        boolean monDbPresent = check_download_mon_db(download);
        boolean mapPresent = download_map_tile(download);

        return siteInfoPresent && monDbPresent && mapPresent;
    }

    private boolean check_download_siteInfo(boolean download) {
        TextView tv_site_info = (TextView) findViewById(R.id.tv_site_info);
        // The folder under external files is created if needed. The returned presence reflects the
        // moment of the call, before any queued download finishes.
        File dir = new File(getExternalFilesDir(null) + "/" + monument.getCode());
        dir.mkdirs();
        File f = new File(dir, "siteInfo.json");
        boolean result = f.exists();
        if (!result) {
            tv_site_info.setAlpha(0.5f);
            if (MyApp.isConnectedToInterNet()) {
                String file_url = "https://api.heritage-app.example/v2/uploads/monuments//" + monument.getCode() + "/siteInfo.json";
                // A download is only queued when requested and online. Repeated calls before the
                // file arrives queue it again.
                if (download)
                    new DownloadFilesTask().execute(file_url, f.getAbsolutePath(), monument.getCode() + "/siteInfo.json");
            }
        } else {
            tv_site_info.setAlpha(1.0f);
        }

        return result;
    }

    private boolean check_download_mon_db(boolean dwld) {
        TextView tv_history = (TextView) findViewById(R.id.tv_history);
        // Presence is read from a Preferences flag rather than from the file on disk, so the file
        // existing is not enough to enable the history button.
        boolean result = preferences.is_mon_db_downloaded(monument.getCode());
        if (!result) {
            tv_history.setAlpha(0.5f);
            if (MyApp.isConnectedToInterNet()) {
                String file_url = "https://api.heritage-app.example/v2/uploads/monuments/" + monument.getCode() + "/" + MyApp.get_Current_Monument_db_name();
                String db_path = getDatabasePath(MyApp.get_Current_Monument_db_name()).getParent() + "/";
                File outPutFile = new File(db_path);
                // The database folder may not exist on a fresh install. mkdir creates only its
                // last level.
                if (!outPutFile.isDirectory()) {
                    outPutFile.mkdir();
                }
                outPutFile = new File(outPutFile, MyApp.get_Current_Monument_db_name());
                if (dwld)
                    new DownloadFilesTask().execute(file_url, outPutFile.getAbsolutePath(), MyApp.get_Current_Monument_db_name());
            }


        } else {
            tv_history.setAlpha(1.0f);
        }
        return result;
    }

    /**
     * Repeats the presence checks of check_download_siteInfo and check_download_mon_db without
     * downloading. It runs after each DownloadFilesTask finishes.
     */
    private void set_btn_alpha() {
        TextView tv_history = (TextView) findViewById(R.id.tv_history);
        boolean result = preferences.is_mon_db_downloaded(monument.getCode());
        if (!result) {
            tv_history.setAlpha(0.5f);
        } else {
            tv_history.setAlpha(1.0f);
        }

        TextView tv_site_info = (TextView) findViewById(R.id.tv_site_info);
        File dir = new File(getExternalFilesDir(null) + "/" + monument.getCode());
        dir.mkdirs();
        File f = new File(dir, "siteInfo.json");
        if (!f.exists()) {
            tv_site_info.setAlpha(0.5f);
        } else {
            tv_site_info.setAlpha(1.0f);
        }
    }

    /**
     * The media download starts before tap() runs, so the label can switch straight to the loading
     * state. The dialog flag is true on the purchase path and false from the download link.
     */
    private void after_Buy_downloades(boolean show_dialog_cancel) {
        download_images_audios(show_dialog_cancel);
        tap();
    }

    private void download_images_audios(boolean show_dialog_cancel) {

        // A new download starts only if the current tour lacks its media and no download for this
        // monument is already running. The tour is chosen by MyApp.current_tour_id.
        if (!preferences.isTourDownloaded(monument.getId(), MyApp.current_tour_id) && MyApp.cur_downloading_mon_id != monument.getId()) {

            MyApp.initiateDownloadTour();
        }

        // The dialog appears only while this monument is downloading and the pager's tour still
        // lacks its media. Continue just dismisses it.
        if (MyApp.cur_downloading_mon_id == MyApp.get_cur_selected_monument().getId() && !preferences.isTourDownloaded(monument.getId(), tourGlobals.get(viewPager.getCurrentItem()).getTour_id_in_mon())) {

            if (show_dialog_cancel) {
                //show alrt
                AlertDialog.Builder builder = new AlertDialog.Builder(MyApp.get_cur_cntxt());
                builder.setTitle("Downloading");

                builder.setMessage("Starting download of Audio and Image files (about 75Mb) for " + monument.getName() + ". You can cancel if you prefer to download later.");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the stop flag and then calls tap(), so the label drops back from
                        // "Loading" to the download link.
                        MyApp.isDownloadStopped = true;
                        // change button text
                        tap();
                        dialog.cancel();
                    }
                });
                // The dialog is not shown on a finishing activity, because its window could no
                // longer be attached.
                if (!((Activity) MyApp.get_cur_cntxt()).isFinishing()) {
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Both checks run first, so both files are queued. The result is true if either file exists:
     * for example, a present MapQuest.zip with boxes.json missing still returns true while
     * boxes.json downloads.
     */
    private boolean download_map_tile(boolean dwld) {
        boolean tilesPresent = check_mon_map("MapQuest.zip", dwld);
        boolean boxesPresent = check_mon_map("boxes.json", dwld);
        return tilesPresent || boxesPresent;
    }

    private boolean check_mon_map(String name, boolean dwld) {
        // The map folder is externalFilesDir plus MyApp's monument map path. The task label has
        // the form "<code> <name>".
        File dir = new File(getExternalFilesDir(null) + MyApp.get_monument_map_dirPath());
        dir.mkdirs();
        File f = new File(dir, name);
        boolean res = f.exists();
        if (!res && dwld) {

            new DownloadFilesTask().execute("https://api.heritage-app.example/v2/uploads/monuments//" + monument.getCode() + "/" + name, f.getAbsolutePath(), monument.getCode() + " " + name);
        }

        return res;
    }

    /**
     * The purchase path always passes true, so the download dialog can appear.
     */
    private void handleCurrentTourBought() {
        after_Buy_downloades(true);
    }


    @Override
    public void onBackPressed() {
        // A back press closes an open drawer first and only leaves the screen when the drawer is
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tours, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void navigateToMapScreen() {
        // Looks up the tour by MyApp.current_tour_id, which tap() set.
        Tour_M current_tour_M = DBManager.getInstance(MyApp.get_cur_cntxt()).getTourById(MyApp.current_tour_id);
        // With the show-map flag set, the sites are reordered and a list screen opens. Otherwise
        // SitesActivity gets the sites in database order, marked as not the introduction, with a
        // slide animation.
        if (current_tour_M.getTour_Show_Map()) {
            Intent sitesListIntent = new Intent();

            ArrayList<Site> SiteList = DBManager.getInstance(MyApp.get_cur_cntxt()).getAllSitesOfAMonument(current_tour_M.getTour_sites(), true);
            SiteList = reOrderSites(current_tour_M.getTour_sites(), SiteList);

            sitesListIntent.putExtra("SiteList", SiteList);
            sitesListIntent.setClass(MyApp.get_cur_cntxt(), SitesListActivity.class);
            startActivity(sitesListIntent);
        } else {
            Intent sitesIntent = new Intent();
            sitesIntent.setClass(MyApp.get_cur_cntxt(), SitesActivity.class);
            sitesIntent.putExtra("show_map", false);
            sitesIntent.putExtra("sites", DBManager.getInstance(MyApp.get_cur_cntxt()).getAllSitesOfAMonument(current_tour_M.getTour_sites(), true));
            sitesIntent.putExtra("isNotIntroSite", true);
            sitesIntent.putExtra("selectedSitePosition", 0);
            MyApp.get_cur_cntxt().startActivity(sitesIntent);
            ((Activity) MyApp.get_cur_cntxt()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Rebuilds siteList in the order of a comma-space separated id string, numbering each site by
     * its 1-based place. For "12, 7, 30" with sites 7 and 12, the result is [12 (order 1), 7
     * (order 2)], and 30 is skipped.
     */
    private ArrayList<Site> reOrderSites(String Order, ArrayList<Site> siteList) {
        ArrayList<Site> reOrdered_SitesList = new ArrayList<>();
        // The split is on ", " exactly, so "12,7" stays one token, matches nothing and gives an
        // empty list.
        ArrayList<String> sitesOrderList = new ArrayList<>(Arrays.asList(Order.split(", ")));
        for (int i = 0; i < sitesOrderList.size(); i++) {
            for (int j = 0; j < siteList.size(); j++) {
                // A site whose id is not in the order string is dropped. An id listed twice adds
                // the same object twice, and that object keeps the later order number.
                if (sitesOrderList.get(i).equals(siteList.get(j).getSiteId())) {
                    reOrdered_SitesList.add(siteList.get(j));
                    reOrdered_SitesList.get(reOrdered_SitesList.size() - 1).setSiteOrder("" + (i + 1));
                }
            }
        }
        return reOrdered_SitesList;
    }

    private void showDownloadAudioReminderOnce() {
        // The flag is set at once, so the reminder shows only once even if the screen closes
        // before the timer fires.
        if (preferences.is_tour_OpenedFirstTime()) {
            preferences.set_tour_OpenedFirstTime();
            // The reminder appears 7 seconds later in whatever context MyApp holds at that moment,
            // which must be an Activity for the cast to work.
            new CountDownTimer(7000, 7000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    String msg = "Don't forget to download the audio before you go to Monument. Mobile data can be expensive!";
                    String title = "Download Audio";

                    Context context = MyApp.get_cur_cntxt();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    if (!((Activity) MyApp.get_cur_cntxt()).isFinishing())
                        builder.show();
                }
            }.start();
        }
    }

    /***********
     * InApp Billing android code
     *********/

    private HashMap<String, SkuDetails> skuMap;
    /**
     * Created in setUpIabHelper and used to launch purchases and to receive purchase results in
     * onActivityResult.
     */
    private IabHelper iabHelper;


    /**
     * After a successful query, skuMap is replaced with entries only for the tour SKUs that have
     * store details. skuMap stays null until the first success, and a failed query keeps the
     * previous map.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (!result.isFailure()) {

                skuMap = new HashMap<>();
                for (int i = 0; i < tourGlobals.size(); i++) {
                    if (inventory.hasDetails(tourGlobals.get(i).getSku_android()))
                        skuMap.put(tourGlobals.get(i).getSku_android(), inventory.getSkuDetails(tourGlobals.get(i).getSku_android()));
                }
                //changes button text
                tap();
            }
        }
    };

    private void setUpIabHelper() {

        // Also called again from initiatePurchaseTourFlow when setup has not finished.
        iabHelper = new IabHelper(this, getResources().getString(R.string.inapp_billing_key));
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    ArrayList<String> skuList = new ArrayList<>();

                    for (int i = 0; i < tourGlobals.size(); i++) {
                        skuList.add(tourGlobals.get(i).getSku_android());
                    }


                    // Prices for all tour SKUs are queried only while online; offline, the labels
                    // fall back to the USD values.
                    if (MyApp.isConnectedToInterNet())
                        iabHelper.queryInventoryAsync(skuList, mReceivedInventoryListener);
                } else {
                    MyApp.showToast("setUp " + result.toString());
                    Log.d("setUpIab", result.toString());
                }
            }
        });
    }

    /*
     *
     *  initiate Purchase Tour Flow
     *
     */

    private void initiatePurchaseTourFlow(String SKU) {

        // This requires connectivity and a finished billing setup; otherwise it shows a toast, and
        // in the setup case it retries setup. The start of the attempt is logged with the SKU.
        if (MyApp.isConnectedToInterNet()) {
            HashMap<String, String> detailLog = MyApp.getInstance().getLocationData();
            detailLog.put("start", SKU);
            FlurryAgent.logEvent(getString(R.string.click_purchse), detailLog);
            if (iabHelper != null &&
                    iabHelper.hasSetUpDone()) {
                purchasing_tour_G = tourGlobals.get(viewPager.getCurrentItem());
// Launch flow if everything is safe
                int RC_REQUEST = 10001;

                // The result comes back through onActivityResult to iabHelper, which calls
                // mPurchaseFinishedListener. The last argument is the developer payload string.
                iabHelper.launchPurchaseFlow((Activity) MyApp.get_cur_cntxt(), SKU, RC_REQUEST, mPurchaseFinishedListener, "mypurchasetoken");
            } else {
                MyApp.showToast("Some setUp error, Please try in a moment.");
                //setup inapp billing.
                setUpIabHelper();
            }
        } else {
            MyApp.showToast(getString(R.string.no_internet));
        }
    }

    /**
     * Whatever the outcome, the purchase is recorded under currenttourid, the id set before the
     * flow was launched.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {


        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Tour_G tour_g = tourGlobals.get(viewPager.getCurrentItem());

            if (result.isFailure()) {

                if (result.getResponse() == 7) {
                    MyApp.showToast("response 7", false);
                    // item already owned
                    purchaseSuccess(purchase, getString(R.string.purchased));
                }

                // The failure event is logged for every failed result, including response 7.
                HashMap<String, String> purchase_log = MyApp.getInstance().getLocationData();
                purchase_log.put("status", "Purchase Failure");
                if (purchase != null) {
                    purchase_log.put("Order Id", "" + purchase.getOrderId());
                    purchase_log.put("SKU Name", "" + purchase.getSku());
                }
                FlurryAgent.logEvent(getString(R.string.purchse), purchase_log);

            } else {

                //purchase Success
                purchaseSuccess(purchase, getString(R.string.purchased));
            }
        }
    };

    /**
     * Set by the tv_tap handler before a free claim or a purchase flow, and read by
     * purchaseSuccess.
     */
    int currenttourid;

    /**
     * Marks the tour as purchased, with tier rules: id 5 also unlocks 4 and 3, and id 4 also
     * unlocks 3. Buying tour 5 therefore marks 5, 4 and 3. It then starts the media download with
     * the dialog and logs the result.
     */
    private void purchaseSuccess(Purchase purchase, String purchaseType) {
        preferences.set_Tour_Purchased(monument.getId(), currenttourid);

        if (currenttourid == 5) {
            preferences.set_Tour_Purchased(monument.getId(), 5);
            preferences.set_Tour_Purchased(monument.getId(), 4);
            preferences.set_Tour_Purchased(monument.getId(), 3);
        } else if (currenttourid == 4) {
            preferences.set_Tour_Purchased(monument.getId(), 4);
            preferences.set_Tour_Purchased(monument.getId(), 3);
        } else if (currenttourid == 3) {
            preferences.set_Tour_Purchased(monument.getId(), 3);
        }

        handleCurrentTourBought();

        // Both free variants log "Free Tour"; anything else logs "Purchased Success". Free claims
        // pass a null purchase, so no order fields are added.
        if (purchaseType != null && purchaseType.equalsIgnoreCase(getString(R.string.first_free))) {
            HashMap<String, String> purchase_log = MyApp.getInstance().getLocationData();
            purchase_log.put("status", "Free Tour");
            if (purchase != null) {
                purchase_log.put("Order Id", "" + purchase.getOrderId());
                purchase_log.put("SKU Name", purchase.getSku());
            }
            FlurryAgent.logEvent(getString(R.string.purchse), purchase_log);
        } else if (purchaseType != null && purchaseType.equalsIgnoreCase(getString(R.string.free))) {
            HashMap<String, String> purchase_log = MyApp.getInstance().getLocationData();
            purchase_log.put("status", "Free Tour");
            if (purchase != null) {
                purchase_log.put("Order Id", "" + purchase.getOrderId());
                purchase_log.put("SKU Name", purchase.getSku());
            }
            FlurryAgent.logEvent(getString(R.string.purchse), purchase_log);
        } else {
            HashMap<String, String> purchase_log = MyApp.getInstance().getLocationData();
            purchase_log.put("status", "Purchased Success");
            if (purchase != null) {
                purchase_log.put("Order Id", "" + purchase.getOrderId());
                purchase_log.put("SKU Name", purchase.getSku());
            }
            FlurryAgent.logEvent(getString(R.string.purchse), purchase_log);
        }


    }


    /**
     * Shows a toast with the SKU of the consumed purchase.
     */
    IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            MyApp.showToast("Consume finished detail=\n" + purchase.getSku(), false);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in results are handled first. super receives the result only when iabHelper is null
        // or does not handle it.
        onActivityResultForGoogleFacebook(requestCode, resultCode, data);

        // Pass on the activity result to the billing helper for handling
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {

            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Formats epoch milliseconds as UTC text. For example, 0 gives "1970-01-01 00:00:00".
     */
    private String getDate(long yourmilliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date resultdate = new Date(yourmilliseconds);
        return sdf.format(resultdate);
    }

    private String mylog = "MyLog";

}
