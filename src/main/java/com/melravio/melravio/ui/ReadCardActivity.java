/*
 * Shows one site's cards as pages of a pager, rendering each card's HTML in a WebView styled by
 * the saved theme and font size. Selecting a page updates the arrows, the title and the listen
 * button, and restarts a timed analytics event; enough page selections can also bring up a rating
 * prompt. Moving past the last card opens the next site's screen, or the tours screen on the last
 * site, and isSitesScreenCalled makes that happen once. A download status receiver is registered
 * in onResume and unregistered in onPause, so it refreshes the listen button only while this
 * screen is in front.
 */
package com.melravio.melravio.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.customviews.NonSwipeableViewPager;
import com.melravio.melravio.data.Cards;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.receiver.NotifyReceiver;
import com.melravio.melravio.service.DownloadTourService;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class ReadCardActivity extends Activity {

    private ImageView previousImageView, nextImageView;
    private TextView actionBarTitleTextView, listenTextView, nextSiteTextView;
    private NonSwipeableViewPager cardsPager;

    private ArrayList<Cards> cardsList;
    private ArrayList<Site> siteList;

    private CardsPagerAdapter cardsAdapter;
    /**
     * selectedCardPosition is the page shown first, selectedSitePosition indexes siteList to pick
     * the next site, and selectedTourPosition is only passed on to other screens. All three come
     * from intent extras.
     */
    private int selectedCardPosition, selectedSitePosition, selectedTourPosition;
    private ImageView mapImageView;
    private View actionBarView;
    private BroadcastReceiver downloadReceiver;
    private Preferences mPreferences;
    private RelativeLayout bottomTabLayout;
    private FloatingActionButton fab;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to tell the camera
     * request apart.
     */
    public static final int MY_REQUEST_CODE = 1000;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the title closes the screen with no enter animation and a slide-right exit.
            finish();
            overridePendingTransition(0, R.anim.slide_right_activity);
        }
    };

    View.OnClickListener previousOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The previous arrow is hidden on the first card, so this normally moves back from
            // index 1 or more.
            cardsPager.setCurrentItem(cardsPager.getCurrentItem() - 1, true);
        }
    };

    View.OnClickListener listenButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v;
            // Dispatches on the label that showListenButton last set, so the label text acts as
            // the button's state. Any other label does nothing.
            if (tv.getText().equals(getString(R.string.listen))) {
                navigateToListenScreen();
            } else if (tv.getText().equals(getString(R.string.purchse_audio))) {
               // Opens the tours screen for the current tour, with CLEAR_TOP removing activities
               // above an existing tours screen.
               startActivity(new Intent(MyApp.get_cur_cntxt(), ToursActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("linked_tour_id", MyApp.current_tour_id));

            } else if (tv.getText().equals(getString(R.string.d_l_audio))) {
                MyApp.getInstance().initiateDownloadTour();
            }
        }
    };

    View.OnClickListener nextSiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateToNextSite();
        }
    };

    View.OnClickListener mapIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
    		// Both timed events are closed before leaving for the list or the map.
    		FlurryAgent.endTimedEvent(getString(R.string.Card_Screen));
    		FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
            // setActionBar sets tag 1 when the screen was not opened from the map (list icon) and
            // 0 when it was (map icon).
            if ((int) v.getTag() == 1) {
                Intent sitesListIntent = new Intent();
                sitesListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sitesListIntent.putExtra("SiteList", siteList);
                sitesListIntent.putExtra("selectedTourPosition", selectedTourPosition);
                sitesListIntent.putExtra("from_map", getIntent().getBooleanExtra("from_map",false));
                sitesListIntent.setClass(MyApp.get_cur_cntxt(), SitesListActivity.class);
                startActivity(sitesListIntent);
            } else {

                startActivity(new Intent(MyApp.get_cur_cntxt(), MapActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("selectedTourPosition", selectedTourPosition));
            }

        }
    };
    /**
     * Set once navigateToNextSite or the tours screen has been started, so repeated scroll
     * callbacks from one overscroll open the next screen only once.
     */
    private boolean isSitesScreenCalled=false;
    View.OnClickListener nextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On any card but the last this turns the page; on the last it behaves like an
            // overscroll and moves to the next site or the tours screen.
            if (cardsPager.getCurrentItem() != cardsList.size() - 1) {
                cardsPager.setCurrentItem(cardsPager.getCurrentItem() + 1, true);
            } else {
                handleLastCardSwipe();
            }
        }

    };

    ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
        // True only while a drag that began on the last card is in progress;
        // onPageScrollStateChanged sets it and onPageScrolled reads it.
        boolean lastPageChange = false;

        @Override
        public void onPageSelected(int position) {

            showAndHideArrows(position);
            showListenButton(position);
            actionBarTitleTextView.setText("" + cardsList.get(position).getCardTitle());

    		// Ends the previous card's timed event before postReadCardEvent starts the new one, so
    		// at most one card timing is open at a time.
    		FlurryAgent.endTimedEvent(getString(R.string.Card_Screen));
            postReadCardEvent(cardsList.get(position));

            
            final Preferences preferences = new Preferences(MyApp.get_cur_cntxt());
            // No prompt once the user has answered Ok or No Thanks, or has asked to be reminded.
            if (!preferences.should_Req_ForRating() || preferences.is_Reminder_Set_ForRating()) {
                return;
            }
            preferences.increaseCountOfReadMore();

            // The count rises before the check, so from a count of 0 the 25th page selection
            // (count 25 > 24) is the first to prompt. Dismissing the dialog with back sets no
            // flag, so the prompt returns on the next selection.
            if (preferences.getCountOfReadMore() > 24) {
                if (MyApp.isConnectedToInterNet()) {
                    final Context context = MyApp.get_cur_cntxt();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.rate_melravio));
                    builder.setMessage(getString(R.string.liked_captivatout_msg));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Ok opens the rating page and clears the request flag, which stops
                            // further prompts.
                            MyApp.takeUserToRate(ReadCardActivity.this);
                            preferences.set_should_ReqForRating();
                            dialog.cancel();
                        }
                    });
                    builder.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Remind Me Later schedules the evening alarm and sets the reminder
                            // flag, which makes the early return above skip the prompt.
                            setRemiderForRate();
                            preferences.setIsReminderforRating();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            preferences.set_should_ReqForRating();
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // With no connection, no dialog is shown; the reminder is scheduled and
                    // flagged as if Remind Me Later had been chosen.
                    setRemiderForRate();
                    preferences.setIsReminderforRating();
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int lastPosition = cardsAdapter.getCount() - 1;
            // A drag that starts on the last card keeps reporting the last position while it is
            // pulled past the end, so this treats an overscroll as a swipe to the next site. It
            // fires on every scroll callback, so handleLastCardSwipe may run several times for one
            // drag; isSitesScreenCalled lets only the first open a screen.
            if (lastPageChange && position == lastPosition) {
                handleLastCardSwipe();
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            int lastIdx = cardsAdapter.getCount() - 1;
            int curItem = cardsPager.getCurrentItem();
            // Settling or idle states reset the flag, so a settled or programmatic move onto the
            // last card does not count as an overscroll; only a user drag on it does.
            if (curItem == lastIdx && state == ViewPager.SCROLL_STATE_DRAGGING) {
                lastPageChange = true;
            } else {
                lastPageChange = false;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_card);
        // The current context must be set first, because initializesViews builds Preferences and
        // file paths from MyApp.get_cur_cntxt().
        MyApp.set_cur_cntxt(this);
        // initializesViews fills cardsList, which setActionBar and the line below read, so the
        // order matters. The list must hold at least one card.
        initializesViews();
        setActionBar();
        setListeners();
        // Logs an event for card 0, in addition to the one initializesViews logged for the
        // selected card.
        postReadCardEvent(cardsList.get(0));
    }

    @Override
    protected void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here. Registration happens in each onResume.
            if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private void initializesViews() {
        // Created once here, then registered and unregistered with each resume and pause.
        downloadReceiver = new DownloadStatusReceiver();
        mPreferences = new Preferences(MyApp.get_cur_cntxt());
        previousImageView = (ImageView) findViewById(R.id.previous_imageView1);
        nextImageView = (ImageView) findViewById(R.id.next_imageView2);
        cardsPager = (NonSwipeableViewPager) findViewById(R.id.cardPager);
        listenTextView = (TextView) findViewById(R.id.listen_textView3);
        nextSiteTextView = (TextView) findViewById(R.id.next_site_textView3);
        bottomTabLayout = (RelativeLayout) findViewById(R.id.bottom_tab_layout);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        cardsPager.setPagingEnabled(true);
        // The intent must carry extras, with "cards" and "sites" as serializable ArrayLists;
        // without them these lines throw.
        cardsList = (ArrayList<Cards>) getIntent().getExtras().getSerializable("cards");
        siteList = (ArrayList<Site>) getIntent().getExtras().getSerializable("sites");
        cardsAdapter = new CardsPagerAdapter(ReadCardActivity.this, cardsList);
        cardsPager.setAdapter(cardsAdapter);
        // A missing int extra reads as 0, the first card, site or tour.
        selectedCardPosition = getIntent().getExtras().getInt("selectedCardPosition");
        selectedSitePosition = getIntent().getExtras().getInt("selectedSitePosition");
        selectedTourPosition = getIntent().getExtras().getInt("selectedTourPosition");
        showAndHideArrows(selectedCardPosition);
        // The page change listener is attached later in setListeners, so this initial jump fires
        // no onPageSelected. That is why the arrows, the event and the listen button are set up by
        // hand around it.
        cardsPager.setCurrentItem(selectedCardPosition);

        // Only "light" selects the light background; any other value gets the dark one.
        if (mPreferences.getSelectedTheme().equals("light")) {
            bottomTabLayout.setBackgroundResource(R.drawable.bottom_tab_light_bg);
        } else {
            bottomTabLayout.setBackgroundResource(R.drawable.bottom_tab_dark_bg);
        }
        postReadCardEvent(cardsList.get(selectedCardPosition));
        showListenButton(selectedCardPosition);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Runtime camera permission applies from API 23; older versions start the camera at
               // once.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        // Both paths start the camera once the permission is granted, through
                        // onRequestPermissionsResult with MY_REQUEST_CODE. The dialog explains
                        // first when a rationale is due; otherwise the system prompt asks at once.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showMessageOKCancel("You need to allow camera usage",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(ReadCardActivity.this,
                                                    new String[] {Manifest.permission.CAMERA},
                                                    MY_REQUEST_CODE);
                                        }
                                    });
                        } else {
                            ActivityCompat.requestPermissions(ReadCardActivity.this,
                                    new String[] {Manifest.permission.CAMERA},
                                    MY_REQUEST_CODE);
                        }
                    }
                    else {
                        // Started without a result request, so the captured photo is not returned
                        // to this activity.
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivity(takePictureIntent);
                    }
                }
                else{
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivity(takePictureIntent);
                }
            }
        });
    }

    /**
     * Cancel has no listener, so choosing it just closes the dialog and does not request the
     * permission.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.app.AlertDialog.Builder(ReadCardActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_REQUEST_CODE: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivity(takePictureIntent);
                } else {
                    Toast.makeText(ReadCardActivity.this, "You did not allow camera usage :(",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    private void showListenButton(int position) {
        String audio_fie_name=cardsList.get(position).getCardAudioFile();
        // Splitting on ".mp3" and re-appending it leaves exactly one extension whether or not the
        // stored name has one. Example: name "gate.mp3" gives ".../gate.mp3.mp3", split keeps
        // ".../gate", and the result is ".../gate.mp3".
        String filePath = (MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_monument_audio_dirPath() + cardsList.get(position).getCardAudioFile() + ".mp3").split("\\.mp3")[0] + ".mp3";
        final Preferences preferences = new Preferences(this);

        // The branches are checked in order, so an audio file already on disk shows Listen
        // whatever the purchase or download state says. Each labelled branch leaves it shown.
        listenTextView.setVisibility(View.VISIBLE);
        if ((new File(filePath)).exists()) {
            listenTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.listen_icon, 0, 0, 0);
            listenTextView.setText(getString(R.string.listen));
        } else if(audio_fie_name==null || (audio_fie_name.length()==0)||audio_fie_name.contains("null")) {
            listenTextView.setVisibility(View.INVISIBLE);                       
        }else if (!preferences.isTourPurchased(MyApp.get_cur_selected_monument().getId(), MyApp.current_tour_id)) {
            listenTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buy_audio, 0, 0, 0);
            listenTextView.setText(getString(R.string.purchse_audio));
        } else if (!preferences.isTourDownloaded(MyApp.get_cur_selected_monument().getId(), MyApp.current_tour_id)) {
            listenTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download, 0, 0, 0);
            listenTextView.setText(getString(R.string.d_l_audio));
        } else {
            // Purchased and downloaded, yet this card's file is absent, so there is nothing to
            // play.
            listenTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens may have replaced the shared context while this one was hidden; the
        // navigation helpers start activities from it, so it is reset here.
        MyApp.set_cur_cntxt(this);
        // register the download status receiver
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts whose action equals the app name string reach DownloadStatusReceiver.
        intentFilter.addAction(getString(R.string.app_name));
        registerReceiver(downloadReceiver, intentFilter);
    }

    private void navigateToListenScreen() {
        Intent listenCardIntent = new Intent();
        listenCardIntent.setClass(MyApp.get_cur_cntxt(), ListenActivity.class);
        listenCardIntent.putExtra("sites", siteList);
        listenCardIntent.putExtra("isNotIntroSite", true);
        listenCardIntent.putExtra("selectedSitePosition", selectedSitePosition);
        listenCardIntent.putExtra("selectedTourPosition", selectedTourPosition);
        // The page currently shown is passed on, so the listen screen opens on the same card
        // rather than the one this screen started with.
        listenCardIntent.putExtra("selectedCardPosition", cardsPager.getCurrentItem());
     	listenCardIntent.putExtra("from_map", getIntent().getBooleanExtra("from_map",false));
        listenCardIntent.putExtra("cardsOrder", getIntent().getExtras().getString("cardsOrder"));
        listenCardIntent.putExtra("cards", cardsList);
        startActivity(listenCardIntent);
        ((Activity) MyApp.get_cur_cntxt()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // This screen finishes after starting the listen screen, so back from there does not
        // return here.
        finish();
    }

    protected void setActionBar() {
        // The title view is looked up by the support design library's title id.
        actionBarTitleTextView = (TextView) findViewById(android.support.design.R.id.title);
        mapImageView = (ImageView) findViewById(R.id.map_imageView1);
        // show_map defaults to true. When it is false the icon is invisible and receives no tag.
        if (getIntent().getBooleanExtra("show_map", true)) {
            mapImageView.setVisibility(View.VISIBLE);
        	if (!getIntent().getBooleanExtra("from_map", false)) {
            // Opened outside the map: list icon and tag 1, so a tap goes to the sites list. From
            // the map, the layout's own image stays and tag 0 sends a tap back to the map.
            mapImageView.setImageResource(R.drawable.list);
            mapImageView.setTag(1);
        	}
        	else mapImageView.setTag(0);

        } else {
            mapImageView.setVisibility(View.INVISIBLE);
        }

        // Guards the title against an empty list.
        if (cardsList.size() > 0) {
            actionBarTitleTextView.setText(cardsList.get(selectedCardPosition).getCardTitle());
        }
    }

    private void setListeners() {
        // Attached only after initializesViews has set the first page, so that setup fires no page
        // selection.
        cardsPager.setOnPageChangeListener(changeListener);
        previousImageView.setOnClickListener(previousOnClickListener);
        nextImageView.setOnClickListener(nextOnClickListener);
        listenTextView.setOnClickListener(listenButtonListener);
        actionBarTitleTextView.setOnClickListener(backClickListener);
        mapImageView.setOnClickListener(mapIconListener);
        nextSiteTextView.setOnClickListener(nextSiteListener);
    }

    //navigate to SitesActivity
    private void navigateToNextSite() {
        // The site timed event ends and this screen finishes before the next sites screen starts.
        FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
        finish();

        Intent sitesIntent = new Intent();
        sitesIntent.setClass(MyApp.get_cur_cntxt(), SitesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sitesIntent.putExtra("sites", siteList);
        sitesIntent.putExtra("isNotIntroSite", true);
        sitesIntent.putExtra("show_map", getIntent().getBooleanExtra("show_map", true));
        sitesIntent.putExtra("from_map", getIntent().getBooleanExtra("from_map", false));
        // Asks for the site after this one. handleLastCardSwipe calls this only when such a site
        // exists.
        sitesIntent.putExtra("selectedSitePosition", selectedSitePosition + 1);
        sitesIntent.putExtra("selectedTourPosition", selectedTourPosition);
        sitesIntent.putExtra("cardsOrder", getIntent().getExtras().getString("cardsOrder"));

        // Started from the shared context, which onResume has set to this activity.
        MyApp.get_cur_cntxt().startActivity(sitesIntent);
        ((Activity) MyApp.get_cur_cntxt()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    private void setRemiderForRate() {
        Intent myIntent = new Intent(this, NotifyReceiver.class);
        myIntent.putExtra("rateApp", "rate");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new call
        // replaces any earlier pending rate reminder instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 101, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calender = Calendar.getInstance();
        // The trigger is the next 19:00:00: today's, or tomorrow's once today's has passed.
        calender.set(Calendar.HOUR_OF_DAY, 19);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
        // Example: called at 20:30, today's 19:00:00 is already past, so the alarm is set for
        // 19:00:00 tomorrow; called at 10:00, it stays today.
        if (calender.before(Calendar.getInstance())) {
            calender.add(Calendar.DATE, 1);
        }

        // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19 the system may deliver
        // set alarms somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calender.getTimeInMillis(), pendingIntent);
    }

    //navigate to ToursActivity
    private void navigateToToursScreen() {
        FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
 	    FlurryAgent.endTimedEvent(getString(R.string.Card_Screen));

        Intent homeIntent = new Intent();
        homeIntent.setClass(MyApp.get_cur_cntxt(), ToursActivity.class);
        // CLEAR_TOP brings back an existing tours screen and removes the activities above it, this
        // one included; this method does not call finish itself.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    //show/hide previous and next arrows
    private void showAndHideArrows(int position) {
        // On the last card the next arrow is left visible, because next there leads on to the next
        // site. Example: with 3 cards, position 2 shows previous and leaves next as it was.
        if (position == 0) {
            previousImageView.setVisibility(View.GONE);
            nextImageView.setVisibility(View.VISIBLE);
        } else if (position > 0 && position < cardsList.size() - 1) {
            previousImageView.setVisibility(View.VISIBLE);
            nextImageView.setVisibility(View.VISIBLE);
        } else {
            previousImageView.setVisibility(View.VISIBLE);
        }

        // With a single card, position 0 is both first and last: previous is hidden and next stays
        // visible.
        if (position == 0 && position == cardsList.size() - 1) {
                previousImageView.setVisibility(View.GONE);
       }
    }

    /**
     * Builds a fresh WebView page for each position the pager asks for. It reads the activity's
     * mPreferences on each build, so a card uses the theme and font size in effect when its page
     * is created.
     */
    public class CardsPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<Cards> cardsList;

        public CardsPagerAdapter(Context context, ArrayList<Cards> cardsList) {
            mContext = context;
            // Holds the same list object the activity uses, so getCount and the activity agree on
            // the size.
            this.cardsList = cardsList;
        }

        @Override
        public int getCount() {
            return cardsList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching; container.addView below adds it, and the same view is
            // returned as the page key.
            View itemView = inflater.inflate(R.layout.pageritem_cards, container, false);
            final WebView cardview = (WebView) itemView.findViewById(R.id.cardWebview);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote debugging of the cards only in a debuggable build.
                WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
            cardview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            // The WebView cache is application-wide, so this clears it for every card page, not
            // only this one.
            cardview.clearCache(true);
            String body = cardsList.get(position).getCardTextRead();
            if (body.contains("__LOCALIMGPATH__")) {
                // The slash after the placeholder is dropped, so the image directory value
                // supplies the separator. Example: "__LOCALIMGPATH__/gate.jpg" becomes external
                // files dir + image dir + "gate.jpg".
                body = body.replaceAll("__LOCALIMGPATH__/", (MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_monument_image_dirPath()));
            }

            // Unrecognised font size values keep the 16px default.
            String fontSize="16px";
            if (mPreferences.getSelectedFontSize().equals("small")) {
                fontSize="12px";
            } else if (mPreferences.getSelectedFontSize().equals("medium")) {
                fontSize="16px";
            } else if (mPreferences.getSelectedFontSize().equals("large")) {
                fontSize="20px";
            }

            String htmlString = "";
            // Only "light" picks the light stylesheet; every other value uses the dark one. The
            // card text is placed directly after the closing head tag.
            if (mPreferences.getSelectedTheme().equals("light")) {
                htmlString = "<!DOCTYPE html><html>    <head>        <title>Travel Seeker</title>        <meta charset=\"UTF-8\">        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">        <LINK href=file:///android_asset/htmlimages/site_light.css type=\"text/css\" rel=\"stylesheet\">";
            } else {
                htmlString = "<!DOCTYPE html><html>    <head>        <title>Travel Seeker</title>        <meta charset=\"UTF-8\">        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">        <LINK href=file:///android_asset/htmlimages/site_dark.css type=\"text/css\" rel=\"stylesheet\">";
            }
            htmlString += "<LINK href=file:///android_asset/htmlimages/pinchzoomer.min.css type=\"text/css\" rel=\"stylesheet\">"
                    + "<script src=\"file:///android_asset/htmlimages/jquery-1.10.0.min.js\" type=\"text/javascript\"></script>"
                    + "<script src=\"file:///android_asset/htmlimages/jquery.mousewheel.min.js\"></script>"
                    + "<script src=\"file:///android_asset/htmlimages/jquery.hammer.min.js\" type=\"text/javascript\"></script>"
                    + "<script src=\"file:///android_asset/htmlimages/modernizr.min.js\" type=\"text/javascript\"></script>"
                    + "<script src=\"file:///android_asset/htmlimages/TweenMax.min.js\" type=\"text/javascript\"></script>"
                    + "<script src=\"file:///android_asset/htmlimages/jquery.pinchzoomer.min.js\" type=\"text/javascript\"></script>"
                    + "<script>$(document).ready(function(){var pzVars = { imageOptions:{" +
                    " scaleMode:'widthOnly' }," +
                    " controlOptions:{ alwaysShow:true } };" +
                    "});" +
                    "</script>"

                    + "<style> html,body {                         font-size: "+ fontSize +";                   }"
                    + "</style>"
                    +  "</head>"+body +"</html>";
            // With the image directory as the base URL, relative image sources in the card resolve
            // against downloaded images. No history URL is kept.
            cardview.loadDataWithBaseURL("file:///"+MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_monument_image_dirPath(), ""+htmlString, "text/html", "charset=UTF-8", null);

            cardview.setWebChromeClient(new WebChromeClient());
            container.addView(itemView);
            cardview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains("navigation://gototour")) {
                        String strs[] =url.split("/");
                        String linked_tour_id="";
                        if(strs.length>0){
                            linked_tour_id=strs[strs.length-1];
                        }

                        if(linked_tour_id.length()>0)
                            mContext.startActivity(new Intent(MyApp.get_cur_cntxt(), ToursActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("linked_tour_id", Integer.parseInt(linked_tour_id)));
                    }

                    return true;
                }
            });
            return itemView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((NonSwipeableViewPager) container).removeView((WebView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, matching what instantiateItem returns.
            return view == object;
        }
    }

    private void handleLastCardSwipe() {
        // Example: with 5 sites, positions 0 to 3 go to the next site and position 4 goes to the
        // tours screen. Each branch sets the flag before navigating, and nothing here resets it,
        // so later swipes or taps on the last card do nothing.
        if (selectedSitePosition != siteList.size() - 1) {
        if(!isSitesScreenCalled) {
            isSitesScreenCalled=true;
            navigateToNextSite();
        }
        } else if (!isSitesScreenCalled) {
            isSitesScreenCalled = true;
            handleLastSiteSwipe();
        }

    }

    private void handleLastSiteSwipe() {
        navigateToToursScreen();
    }

    private void postReadCardEvent(Cards cards) {
            // Location data from the application object is combined with the site id, card id and
            // read mode before logging.
            Map<String, String> articleParams = MyApp.getInstance().getLocationData();
            articleParams.put(getString(R.string.site_id), "" + cards.getSiteId());
            articleParams.put(getString(R.string.card_id), cards.getCard_Id());
            articleParams.put(getString(R.string.mode), getString(R.string.read));
    		// Passing true makes this a timed event. Card_Screen is ended in onPageSelected, the
    		// map icon handler and navigateToToursScreen.
    		FlurryAgent.logEvent(getString(R.string.Card_Screen), articleParams, true);
    }
    
    
    @Override
    public void onBackPressed() {
    	// The default handling finishes the screen; afterwards only the site timed event is ended,
    	// not the card one.
    	super.onBackPressed();
		FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
    }
    
    //Refreshes the listen button when a download status broadcast arrives
    public class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
       
        	//get the status
            int resultCode = intent.getIntExtra("Status", 0);
            // A missing Status extra reads as 0. Only the finished status is handled, and it
            // re-runs showListenButton, which now finds the downloaded file and shows Listen.
            switch (resultCode) {
                case DownloadTourService.STATUS_FINISHED:
                    showListenButton(cardsPager.getCurrentItem());
                    break;
            }
        }
    }
}
