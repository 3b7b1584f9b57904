/*
 * Shows a tour's sites as horizontal pages, each page a vertical list of cards read from the
 * database, with arrows, flings and a camera button. onCreate applies the theme, reads the site
 * list, start position and card order from the launching intent, and starts a short timer. When
 * the timer ends, fetchCards loads the cards off the UI thread, orders and groups them per site,
 * and attaches the pager adapter. The page listener keeps the title, banner image, arrows and
 * Flurry timed events in step with the visible site, and leaves for the tours screen when a drag
 * continues past the last page. A broadcast receiver, registered only between onResume and
 * onPause, flags a finished download so the next arrow tap rebuilds the pages.
 */
package com.melravio.melravio.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melravio.melravio.adapter.CardsAdapter;
import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Cards;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.data.Tour_M;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SitesActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    private ImageView leftImageView, rightImageView, mapOrListImage, siteImageView;
    private ViewPager SitesPager;
    private CardsPagerAdapter sitesAdapter;
    private ArrayList<Site> sitesList;
    private TextView actionBarTitleTextView;
    private View actionBarView;
    private Toolbar toolbar;
    /**
     * True only for a site page; false for the prologue, where the right arrow stays hidden.
     */
    private boolean isNotIntroSite;
    /**
     * Set by DownloadStatusReceiver and cleared by the next arrow tap after that tap has rebound
     * the adapter; flings do not check it.
     */
    boolean download_complete = false;
    private GestureDetector gestureDetector;
    private BroadcastReceiver downloadReceiver;
    private Preferences mPreferences;
    private FloatingActionButton fab;

    /**
     * Fires onFinish once, about 250 ms after timer.start() in initializeViews, on the main
     * thread; onTick does nothing. The card load therefore begins only after onCreate has finished
     * setting up the views and action bar.
     */
    CountDownTimer timer = new CountDownTimer(250, 250) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Use the thread pool executor where the Android version supports it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                //fetching data from database
                Log.d("fetch cards", "from db");
                new fetchCards().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new fetchCards().execute();
            }

        }
    };

    View.OnClickListener previousClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // After a download the same adapter is set again so the pager throws away and
            // re-inflates its pages. The target index is taken before setAdapter, because
            // replacing an adapter puts the pager back on item 0. An index of -1 on the first page
            // is clamped to 0 by the pager.
            if (download_complete) {
                int pos = SitesPager.getCurrentItem() - 1;
                SitesPager.setAdapter(sitesAdapter);
                SitesPager.setCurrentItem(pos, true);
                download_complete = false;
            } else
                SitesPager.setCurrentItem(SitesPager.getCurrentItem() - 1, true);

        }
    };
    View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (download_complete) {
                int pos = SitesPager.getCurrentItem() + 1;
                SitesPager.setAdapter(sitesAdapter);
                SitesPager.setCurrentItem(pos, true);
                download_complete = false;
            } else
                SitesPager.setCurrentItem(SitesPager.getCurrentItem() + 1, true);
        }
    };

    /**
     * The tag is set in setActionBar: 1 means the list icon is shown and opens the list screen
     * with the same serialized sites; any other value opens the map screen.
     */
    View.OnClickListener mapOrListListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ((Integer) v.getTag() == 1) {

                Intent sitesListIntent = new Intent();
                sitesListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sitesListIntent.putExtra("SiteList", getIntent().getExtras().getSerializable("sites"));
                sitesListIntent.setClass(MyApp.get_cur_cntxt(), SitesListActivity.class);
                startActivity(sitesListIntent);
            } else {

                startActivity(new Intent(MyApp.get_cur_cntxt(), MapActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    };

    // Permissions
    public static final int MY_REQUEST_CODE = 1000;

    /**
     * Stays -1 unless the intent carries "selectedSitePosition". initializeViews and setActionBar
     * index sitesList with it, so site pages need that extra.
     */
    private int selectedSitePosition = -1;
    private Tour_M my_tour_m;
    /**
     * Comma-and-space separated card ids; it sets both which cards are loaded and the order in
     * which they appear.
     */
    private String cardsOrder = "";

    /**
     * Key of the timed Flurry event that home, back and the title tap end: Site_Screen for a site
     * page, Prologue otherwise.
     */
    private String eventKey = "";
    /**
     * Ends the current timed event and returns to the tours screen, clearing the activities above
     * it.
     */
    View.OnClickListener homeIconListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FlurryAgent.endTimedEvent(eventKey);
            startActivity(new Intent(MyApp.get_cur_cntxt(), ToursActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        }
    };

    /**
     * Raised when a drag starts while the last page is showing, and cleared when the navigation
     * fires or the scroll state changes, so the jump happens at most once per drag.
     */
    private boolean lastPageChange = false;

    ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {

        // Runs for each page change after fetchCards has added this listener. It refreshes the
        // arrows, title and banner for the new site, then ends the running Site_Screen event and
        // starts a new one for that site.
        @Override
        public void onPageSelected(int position) {
            showAndHideArrows(position);
            actionBarTitleTextView.setText("" + sitesList.get(position).getSiteName());


            // The banner path is the app's external files directory, then the monument image
            // directory, then the site's image file name; the placeholder shows while the file
            // loads or if it is missing.
            Picasso.with(MyApp.get_cur_cntxt()).load(new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_monument_image_dirPath() + sitesList.get(position).getSiteImage())).fit().centerCrop().placeholder(R.drawable.img_trans).into(siteImageView);

            FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
            postSiteEvent(sitesList.get(position));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // With three sites lastIdx is 2; a drag that began on page 2 reports position 2 while
            // pulling past the end, which triggers the tours screen.
            int lastIdx = sitesAdapter.getCount() - 1;

            if (lastPageChange && position == lastIdx) {
                // Last page is scrolling
                // Force change to ToursScreen, once for this drag
                lastPageChange = false;
                navigateToToursScreen();

            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            int lastIdx = sitesAdapter.getCount() - 1;
            int curItem = SitesPager.getCurrentItem();
            // Any state other than a drag starting on the last page clears the flag, so settling
            // or idle callbacks cancel a pending navigation.
            if (curItem == lastIdx && state == ViewPager.SCROLL_STATE_DRAGGING) {
                lastPageChange = true;
            } else {
                lastPageChange = false;
            }

        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the inflated layout picks it up.
        super.onCreate(savedInstanceState);
        setTheme();
        setContentView(R.layout.include_sitespager);
        // Set before initializeViews, because that method and most others reach resources, the
        // database and Picasso through MyApp.get_cur_cntxt().
        MyApp.set_cur_cntxt(this);
        gestureDetector = new GestureDetector(this, this);

        Log.d("on create", "" + System.currentTimeMillis());


        // Order matters: initializeViews fills sitesList, selectedSitePosition and toolbar, which
        // setActionBar reads straight away.
        initializeViews();
        setActionBar();
        setListeners();
        HashMap<String, String> map = MyApp.getInstance().getLocationData();
        // The adapter is not attached yet at this point, so the pager reports its starting item 0
        // and the first site's id is logged.
        map.put(MyApp.get_cur_cntxt().getString(R.string.site_id), sitesList.get(SitesPager.getCurrentItem()).getSiteId());
        FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.site_Screen), map);

    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws if the receiver is not registered, so the failure is caught
        // and printed; registration happens again in onResume.
        try {
            if (downloadReceiver != null) {
                unregisterReceiver(downloadReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * A no-argument overload of Activity.setTheme: any stored theme other than "light" gives the
     * dark theme. It also creates mPreferences, which setViewPagerBackground needs later.
     */
    private void setTheme() {
        mPreferences = new Preferences(this);
        if (mPreferences.getSelectedTheme().equals("light")) {
            setTheme(R.style.LightThemeNoActionBar);
        } else {
            setTheme(R.style.DarkthemeNoActionBar);
        }

    }

    private void setListeners() {
        leftImageView.setOnClickListener(previousClickListener);
        rightImageView.setOnClickListener(nextClickListener);
    }


    private void initializeViews() {
        // The receiver is created here but only registered in onResume.
        downloadReceiver = new DownloadStatusReceiver();
        leftImageView = (ImageView) findViewById(R.id.left_imageView2);
        // Both arrows start hidden; showAndHideArrows in setActionBar then sets them for the
        // starting page.
        leftImageView.setVisibility(View.INVISIBLE);
        rightImageView = (ImageView) findViewById(R.id.right_imageView3);
        rightImageView.setVisibility(View.INVISIBLE);
        SitesPager = (ViewPager) findViewById(R.id.viewpager);

        siteImageView = (ImageView) findViewById(R.id.site_banner_imageView);

        // Attaching the layout to the toolbar object
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // getExtras() must be non-null; the intent has to carry at least the "sites" extra.
        isNotIntroSite = getIntent().getExtras().getBoolean("isNotIntroSite");
        if (isNotIntroSite)
            rightImageView.setVisibility(View.VISIBLE);
        else
            rightImageView.setVisibility(View.GONE);

        setViewPagerBackground();
        setSupportActionBar(toolbar);
        my_tour_m = DBManager.getInstance().getTourById(MyApp.current_tour_id);
        // An explicit "cardsOrder" extra takes precedence; otherwise the current tour's own card
        // list, looked up by MyApp.current_tour_id, is used.
        cardsOrder = getIntent().hasExtra("cardsOrder") ? getIntent().getStringExtra("cardsOrder") : my_tour_m.getTour_Cards();
        sitesList = (ArrayList<Site>) getIntent().getExtras().getSerializable("sites");

        if (getIntent().hasExtra("selectedSitePosition")) {
            selectedSitePosition = getIntent().getExtras().getInt("selectedSitePosition");
        }
        // Started only once sitesList and selectedSitePosition are set, since fetchCards reads
        // both.
        timer.start();

        // Site pages start a Site_Screen timed event for the starting site; the prologue starts a
        // Prologue timed event with the location data only.
        if (isNotIntroSite) {
            eventKey = getString(R.string.Site_Screen);
            postSiteEvent(sitesList.get(selectedSitePosition));
        } else {
            eventKey = getString(R.string.Prologue);
            postPrologueEvent();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // From API 23 the camera permission is checked at run time; older versions hold it
                // from install and open the camera at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (SitesActivity.this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        // This returns true after an earlier denial (not after "don't ask
                        // again"). Then the dialog explains the need and its OK asks.
                        if (SitesActivity.this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            // Ask through a dialog
                            showMessageOKCancel("You need to allow camera usage",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(SitesActivity.this,
                                                    new String[]{Manifest.permission.CAMERA},
                                                    MY_REQUEST_CODE);
                                        }
                                    });

                        } else {
                            ActivityCompat.requestPermissions(SitesActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    MY_REQUEST_CODE);
                        }
                    } else {
                        // Launched with startActivity, so the captured picture is not returned to
                        // this activity.
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivity(takePictureIntent);
                    }
                } else {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivity(takePictureIntent);
                }

            }
        });
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog and no permission request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(SitesActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only MY_REQUEST_CODE is handled; results for any other code are ignored.
        switch (requestCode) {
            case MY_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivity(takePictureIntent);

                } else {

                    Toast.makeText(this,
                            "You did not allow camera usage :(",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * The third argument true makes it a timed event, ended later through eventKey.
     */
    private void postPrologueEvent() {
        Map<String, String> eventParams = MyApp.getInstance().getLocationData();
        FlurryAgent.logEvent(eventKey, eventParams, true);
    }

    @Override
    public void onBackPressed() {
        // The timed event is ended after the back navigation has been started.
        super.onBackPressed();
        FlurryAgent.endTimedEvent(eventKey);
    }

    private void setViewPagerBackground() {
        if (mPreferences.getSelectedTheme().equals("light")) {
            SitesPager.setBackgroundColor(getResources().getColor(R.color.site_recyclerview_light_bg));
        } else {
            SitesPager.setBackgroundColor(getResources().getColor(R.color.site_recyclerview_dark_bg));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Holds one inner list per site, in sitesList order, so page n shows the cards of site n and
     * the page count equals the number of sites.
     */
    public class CardsPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<ArrayList<Cards>> cardArrayList;

        public CardsPagerAdapter(Context context, ArrayList<ArrayList<Cards>> cardArrayList) {
            this.mContext = context;
            this.cardArrayList = cardArrayList;
        }

        @Override
        public int getCount() {

            return cardArrayList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated from pageritem_sites and given its own RecyclerView, with a
            // background that follows the stored theme.
            View itemView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pageritem_sites, container, false);
            ArrayList<Cards> cardsListOfAsite = cardArrayList.get(position);
            RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerview);
            Preferences pref = new Preferences(MyApp.get_cur_cntxt());
            if (pref.getSelectedTheme().equals("light")) {
                recyclerView.setBackgroundColor(MyApp.get_cur_cntxt().getResources().getColor(R.color.site_recyclerview_light_bg));
            } else {
                recyclerView.setBackgroundColor(MyApp.get_cur_cntxt().getResources().getColor(R.color.site_recyclerview_dark_bg));
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            // The card adapter receives the card order, this site's cards, the page index and the
            // full site list.
            recyclerView.setAdapter(new CardsAdapter(mContext, cardsOrder, cardsListOfAsite, position, sitesList));
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((RecyclerView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself serves as the key that instantiateItem returns.
            return view == object;
        }


    }

    /**
     * Runs inside doInBackground, so the database read stays off the UI thread.
     */
    private ArrayList<Cards> getAllCards(String cardOrder) {
        ArrayList<Cards> cardList = DBManager.getInstance(MyApp.get_cur_cntxt()).getAllCardsOfASite(cardOrder);
        return cardList;
    }

    /**
     * Builds the output in the order the ids appear in Order, split on exactly ", ". Example:
     * Order "c3, c1" with cards [c1, c2, c3] gives [c3, c1]; c2 is dropped because its id is not
     * listed. An id listed twice, or two cards sharing an id, adds that card more than once.
     */
    private ArrayList<Cards> reOrderCards(String Order, ArrayList<Cards> cardList) {
        ArrayList<Cards> reOrdered_CardsList = new ArrayList<Cards>();
        ArrayList<String> reOrder_CardIds = new ArrayList<String>(Arrays.asList(Order.split(", ")));
        for (int i = 0; i < reOrder_CardIds.size(); i++) {
            for (int j = 0; j < cardList.size(); j++) {
                if (reOrder_CardIds.get(i).equals(cardList.get(j).getCard_Id())) {
                    reOrdered_CardsList.add(cardList.get(j));
                }

            }
        }
        return reOrdered_CardsList;
    }

    /**
     * Splits the ordered cards by site id and keeps their order within each site. Every site gets
     * a list, even an empty one, so the adapter's index matches the sitesList index. Example:
     * sites [A, B] with cards [a1, b1, a2] gives [[a1, a2], [b1]].
     */
    private ArrayList<ArrayList<Cards>> getCards(ArrayList<Site> sitesList, ArrayList<Cards> OrderedCardsList) {
        ArrayList<ArrayList<Cards>> cardsList = new ArrayList<ArrayList<Cards>>();
        ArrayList<Cards> tempCardsList = new ArrayList<Cards>();

        for (int i = 0; i < sitesList.size(); i++) {
            tempCardsList = new ArrayList<Cards>();
            for (int j = 0; j < OrderedCardsList.size(); j++) {
                if (OrderedCardsList.get(j).getSiteId().equals(sitesList.get(i).getSiteId())) {
                    tempCardsList.add(OrderedCardsList.get(j));
                }
            }
            cardsList.add(tempCardsList);
        }
        return cardsList;

    }

    private class fetchCards extends AsyncTask<Void, Void, ArrayList<ArrayList<Cards>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work and is closed in onPostExecute.
            MyApp.showProgressDialog("loading..");
        }

        @Override
        protected ArrayList<ArrayList<Cards>> doInBackground(Void... params) {

            ArrayList<Cards> cardList = getAllCards(cardsOrder);

            ArrayList<Cards> reOrdered_CardsList = reOrderCards(cardsOrder, cardList);
            ArrayList<ArrayList<Cards>> all_Cards_List = getCards(sitesList, reOrdered_CardsList);

            return all_Cards_List;
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<Cards>> cardsList) {

            super.onPostExecute(cardsList);

            // The pager gets its adapter only here, so page changes, flings and arrow taps before
            // this point have no pages to move through.
            sitesAdapter = new CardsPagerAdapter(MyApp.get_cur_cntxt(), cardsList);
            SitesPager.setAdapter(sitesAdapter);
            SitesPager.setCurrentItem(selectedSitePosition, true);
            // The listener is added after the jump to the starting page, so that jump does not
            // repeat the title, banner and event updates already done in setActionBar and
            // initializeViews.
            SitesPager.addOnPageChangeListener(changeListener);
            MyApp.hideProgressDialog();
        }
    }

    public class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "Status" extra reads as 0; only DownloadTourService.STATUS_FINISHED
            // changes anything.
            int resultCode = intent.getIntExtra("Status", 0);
            switch (resultCode) {
                case DownloadTourService.STATUS_FINISHED:
                    download_complete = true;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // Broadcasts are matched on an action equal to the app_name string.
        intentFilter.addAction(getString(R.string.app_name));
        registerReceiver(downloadReceiver, intentFilter);
        // Set again because another activity may have replaced the shared context while this one
        // was in the background.
        MyApp.set_cur_cntxt(this);
    }

    // This method is used for setting the actionbar
    protected void setActionBar() {
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActionBar customActionBar = getSupportActionBar();

        actionBarView = inflator.inflate(R.layout.actiion_bar_site, null);
        customActionBar.setCustomView(actionBarView);
        customActionBar.setDisplayShowHomeEnabled(false);
        customActionBar.setDisplayShowCustomEnabled(true);
        customActionBar.setDisplayShowTitleEnabled(false);
        toolbar.setContentInsetsAbsolute(0, 0);

        actionBarTitleTextView = (TextView) actionBarView.findViewById(android.support.design.R.id.title);
        actionBarTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        mapOrListImage = (ImageView) actionBarView.findViewById(R.id.map_imageView1);
        // "show_map" defaults to true and "from_map" to false. Unless the screen was opened from
        // the map, the icon switches to the list image with tag 1; from the map, the layout's own
        // icon stays and tag 0 leads to the map screen.
        if (getIntent().getBooleanExtra("show_map", true)) {
            mapOrListImage.setVisibility(View.VISIBLE);
            if (!getIntent().getBooleanExtra("from_map", false)) {
                mapOrListImage.setImageResource(R.drawable.list);
                mapOrListImage.setTag(1);
            } else
                mapOrListImage.setTag(0);

            mapOrListImage.setOnClickListener(mapOrListListener);
        } else
            mapOrListImage.setVisibility(View.GONE);


        // Uses the starting position from the intent, because the pager has no adapter yet.
        actionBarTitleTextView.setText("" + sitesList.get(selectedSitePosition).getSiteName());


        Picasso.with(MyApp.get_cur_cntxt()).load(new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_monument_image_dirPath() + sitesList.get(selectedSitePosition).getSiteImage())).fit().centerCrop().placeholder(R.drawable.img_trans).into(siteImageView);

        showAndHideArrows(selectedSitePosition);
        actionBarTitleTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The slide-right animation is applied after finish() so it is used for the exit
                // transition.
                finish();
                SitesActivity.this.overridePendingTransition(0, R.anim.slide_right_activity);

                FlurryAgent.endTimedEvent(eventKey);
            }
        });
    }

    /**
     * With three sites: page 0 hides left and shows right only on a site page; page 1 shows both;
     * page 2, the last, hides right. With a single site, the final check hides both arrows.
     */
    private void showAndHideArrows(int viewPagerCurrentPosition) {
        if (viewPagerCurrentPosition == 0) {
            leftImageView.setVisibility(View.INVISIBLE);
            if (isNotIntroSite)
                rightImageView.setVisibility(View.VISIBLE);
        } else if (viewPagerCurrentPosition > 0 && viewPagerCurrentPosition < sitesList.size() - 1) {
            leftImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
        } else {
            leftImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.INVISIBLE);
        }
        if (viewPagerCurrentPosition == 0 && viewPagerCurrentPosition == sitesList.size() - 1) {
            // Only need to display current sites title
            leftImageView.setVisibility(View.INVISIBLE);
            rightImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives only the touches that no view in the layout consumed and passes them to the
        // gesture detector.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        final float SWIPE_THRESHOLD = 50;

        // Only horizontal distance counts, and velocity is ignored. Example: down at x 300 and up
        // at x 200 gives 100 > 50, so the pager moves to the next site; the reverse swipe moves
        // back, and the pager clamps at either end.
        if (e1.getX() - e2.getX() > SWIPE_THRESHOLD) {
            SitesPager.setCurrentItem(SitesPager.getCurrentItem() + 1, true);
            result = true;
        } else if (e2.getX() - e1.getX() > SWIPE_THRESHOLD) {
            SitesPager.setCurrentItem(SitesPager.getCurrentItem() - 1, true);
            result = true;
        }

        return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private void postSiteEvent(Site currentSite) {
        Map<String, String> eventParams = MyApp.getInstance().getLocationData();
        // The tour id is turned into a string by concatenation with "".
        eventParams.put(getString(R.string.Tour_ID), "" + MyApp.current_tour_id);
        eventParams.put(getString(R.string.site_id), currentSite.getSiteId());
        // Timed Site_Screen event, ended by onPageSelected, navigateToToursScreen or the eventKey
        // handlers.
        FlurryAgent.logEvent(getString(R.string.Site_Screen), eventParams, true); // Log of Screen

    }

    private void navigateToToursScreen() {
        // The activity finishes first; the tours screen is then started with CLEAR_TOP so the
        // activities above it are removed.
        finish();
        FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
        Intent i = new Intent();
        i.setClass(MyApp.get_cur_cntxt(), ToursActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }


}
