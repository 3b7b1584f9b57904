/*
 * Shows the current tour's sites in a scrolling list, with header buttons for going back, going
 * home, opening the map and taking a photo. The tour comes from DBManager by
 * MyApp.current_tour_id, and the sites come from the "SiteList" intent extra. When that list does
 * not already start with the tour's introduction site, addIntroWrappingUpSites edits it in place
 * before it reaches SiteListAdapter. MyApp's current context is pointed at this activity in
 * onCreate and onResume, and the adapter and the map and home intents are built from it. The
 * camera button checks the runtime permission first, and onRequestPermissionsResult finishes that
 * flow.
 */
package com.melravio.melravio.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melravio.melravio.adapter.SiteListAdapter;
import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.data.Tour_M;
import com.melravio.melravio.database.DBManager;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class SitesListActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private SiteListAdapter siteListAdapter;
    private RecyclerView sitesRecyclerView;
    private View actionBarView;
    private ImageView mapImageView , leftImageView , rightImageView;
    private FloatingActionButton fab;
    private TextView actionBarTitleTextView;
    /**
     * Loaded first in initializeViews; addIntroWrappingUpSites and the adapter both read it, so it
     * must be set before either runs.
     */
    Tour_M my_tour_m;
    /**
     * Tags the camera permission request so onRequestPermissionsResult can match the reply.
     */
    public static final int MY_REQUEST_CODE = 1000;
    /**
     * The list from the intent extra, edited in place by addIntroWrappingUpSites; the adapter is
     * given this same reference.
     */
    ArrayList<Site> siteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sites_list);
        // Set before initializeViews, because the adapter is constructed with
        // MyApp.get_cur_cntxt().
        MyApp.set_cur_cntxt(this);

        initializeViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared context back here after another screen changed it; the map and home
        // listeners build their intents from it.
        MyApp.set_cur_cntxt(this);
    }

    private void initializeViews() {
        // Precondition: MyApp.current_tour_id must name a tour DBManager can return, since
        // my_tour_m is dereferenced below without a check.
        my_tour_m = DBManager.getInstance().getTourById(MyApp.current_tour_id);
        // Requires the launching intent to carry a "SiteList" extra holding an ArrayList of Site.
        siteList = (ArrayList<Site>) getIntent().getExtras().getSerializable("SiteList");


        // An empty list is left as is. Example: sites [S1, S2] with introduction id "I" gives a
        // mismatch, so the intro and wrap-up sites are added; a list that already starts with "I"
        // (ignoring case) is not changed.
        if (siteList.size() > 0 && !siteList.get(0).getSiteId().equalsIgnoreCase(my_tour_m.getIntroduction_SiteId())) {
            addIntroWrappingUpSites();
        }

        siteListAdapter = new SiteListAdapter(MyApp.get_cur_cntxt(), siteList ,   my_tour_m);
        sitesRecyclerView = (RecyclerView) findViewById(R.id.ticket_info_scroll_view);
        sitesRecyclerView.setLayoutManager(new LinearLayoutManager(sitesRecyclerView.getContext()));
        sitesRecyclerView.setAdapter(siteListAdapter);

        mapImageView = (ImageView) findViewById(R.id.map_imageView1);
        mapImageView.setOnClickListener(mapIconListener);

        actionBarTitleTextView = (TextView) findViewById(R.id.title);
        actionBarTitleTextView.setText(my_tour_m.getTour_ShortName());
        // Tapping the title closes this screen and slides it out to the right.
        actionBarTitleTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(0, R.anim.slide_right_activity);
            }
        });
        findViewById(R.id.iv_home_btn).setOnClickListener(logoClickListener);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera permission is requested at runtime only from API 23 (M); on older
                // versions it is granted at install, so the camera opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // When the system reports a rationale should be shown, this dialog
                        // explains the need first. Its OK button asks for the permission.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showMessageOKCancel("You need to allow camera usage",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(SitesListActivity.this,
                                                    new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE);
                                        }
                                    });
                        } else {
                            // With no rationale needed, the request is made directly; the reply
                            // arrives in onRequestPermissionsResult with MY_REQUEST_CODE.
                            ActivityCompat.requestPermissions(SitesListActivity.this,
                                    new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE);
                        }
                    } else {
                        // Started with startActivity, so no captured image is returned to this
                        // activity.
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
        new AlertDialog.Builder(SitesListActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_REQUEST_CODE:
                // grantResults can be empty when the request is interrupted; only CAMERA was
                // requested, so index 0 is its result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivity(takePictureIntent);

                } else {
                    Toast.makeText(SitesListActivity.this, "You did not allow camera usage :(", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Replaces the action bar title with the actionbar_site layout stretched across the full
     * width. Requires a support action bar and an assigned toolbar field, since both are
     * dereferenced here.
     */
    protected void setActionBar() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        // With a non-null root, inflate attaches the layout to that new LinearLayout and returns
        // the LinearLayout, so the wrapper becomes the custom view.
        actionBarView = mInflater.inflate(R.layout.actionbar_site, new LinearLayout(MyApp.get_cur_cntxt()));
        mActionBar.setCustomView(actionBarView);
        // Zero insets remove the toolbar's start gap, so the custom view begins at the screen
        // edge.
        this.toolbar.setContentInsetsAbsolute(0, 0);
        // The params read after setCustomView are widened to MATCH_PARENT so the custom view fills
        // the bar.
        ViewGroup.LayoutParams lp = this.actionBarView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.actionBarView.setLayoutParams(lp);
    }

    /**
     * Each id is looked up only if it is non-null and non-empty, and only the first site returned
     * is used. Example: [S1, S2] with intro lookup [I1] and wrap-up lookup [W1] becomes [I1, S1,
     * S2, W1]. A site already at that end of the list is not added again.
     */
    private void addIntroWrappingUpSites() {
        ArrayList<Site> introSites = null, wrapSites = null;
        if (my_tour_m.getIntroduction_SiteId() != null && my_tour_m.getIntroduction_SiteId().length() > 0)
            introSites = DBManager.getInstance().getAllSitesOfAMonument(my_tour_m.getIntroduction_SiteId(), true);
        if (my_tour_m.getWrappingUp_SiteId() != null && my_tour_m.getWrappingUp_SiteId().length() > 0)
            wrapSites = DBManager.getInstance().getAllSitesOfAMonument(my_tour_m.getWrappingUp_SiteId(), true);

        // siteList.get(0) is safe because the caller runs this only for a non-empty list; this
        // check is case-sensitive, unlike the caller's.
        if (introSites != null && introSites.size() > 0 && !siteList.get(0).getSiteId().equals(introSites.get(0).getSiteId()))
            siteList.add(0, introSites.get(0));

        if (wrapSites != null && wrapSites.size() > 0 && !siteList.get(siteList.size() - 1).getSiteId().equals(wrapSites.get(0).getSiteId()))
            siteList.add(wrapSites.get(0));
    }

    OnClickListener mapIconListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent mapintent = new Intent(MyApp.get_cur_cntxt(), MapActivity.class);
            startActivity(mapintent);
            overridePendingTransition(
                    R.anim.slide_in1, R.anim.slide_out1);
        }
    };
    OnClickListener logoClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the timed Flurry event named by the Start_Tour string before leaving the
            // tour.
            FlurryAgent.endTimedEvent(getString(R.string.Start_Tour));
            // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing ToursActivity, this
            // one included, instead of stacking a new screen on top.
            startActivity(new Intent(MyApp.get_cur_cntxt(), ToursActivity.class) .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            overridePendingTransition(0, R.anim.slide_right_activity);
        }
    };
}
