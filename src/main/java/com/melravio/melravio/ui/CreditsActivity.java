/*
 * Shows the credits read from the local database in a RecyclerView under a custom action bar,
 * themed from the stored preference. A Flurry timed event named by the Credits string starts in
 * onCreate and ends on back press or a tap on the title, while the Flurry session follows onStart
 * and onStop. The activity registers itself as MyApp's current context on create and resume, and
 * the database lookup uses that context.
 */
package com.melravio.melravio.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melravio.melravio.adapter.CreditsAdapter;
import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Credit;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.utils.DividerItemDecoration;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Map;

public class CreditsActivity extends AppCompatActivity {

    private ArrayList<Credit> creditsList;
    private CreditsAdapter mCreditsAdapter;
    private RecyclerView itemsRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private View actionBarView;

    private   Preferences mPreferences;
    private TextView actionBarTitleTextView,applyTextView;
    private ImageView mapImageView;
    private String eventKey = "";


    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        // Must come before the database lookup below, which gets its context from
        // MyApp.get_cur_cntxt.
        MyApp.set_cur_cntxt(this);
        setActionBar();
        // The event key is set before postCreditsEvent starts the timed event that the back paths
        // later end.
        eventKey = getString(R.string.Credits);
        itemsRecyclerView = (RecyclerView)findViewById(R.id.credits_recyclerview);
        creditsList = DBManager.getInstance(MyApp.get_cur_cntxt()).getAllCredits();
        mCreditsAdapter = new CreditsAdapter(this ,creditsList);
        itemsRecyclerView.setAdapter(mCreditsAdapter);
        adjustTheRecyclerViewAccordingly();
        postCreditsEvent();
    }

    /**
     * Any stored value other than "light" selects the dark theme.
     */
    private void setTheme()
    {
        mPreferences=new Preferences(this);
        String mSelectedTheme= mPreferences.getSelectedTheme();
        if(mSelectedTheme.equals("light"))
            setTheme(R.style.LightThemeActionBar);
        else
            setTheme(R.style.DarkThemeActionBar);
    }

    /**
     * A tap on the action bar title acts as back: it finishes with the slide-out animation and
     * ends the timed event.
     */
    View.OnClickListener backClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CreditsActivity.this.finish();
            CreditsActivity.this.overridePendingTransition(0, R.anim.slide_right_activity);
            FlurryAgent.endTimedEvent(eventKey);
        }
    };
    /**
     * Replaces the default title with the shared action bar layout, hides its map and apply views,
     * and stretches it to full width.
     */
    protected void setActionBar(){
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActionBar customActionBar = this.getSupportActionBar();
        customActionBar.setDisplayShowHomeEnabled(false);
        customActionBar.setDisplayShowCustomEnabled(true);
        customActionBar.setDisplayShowTitleEnabled(false);
        actionBarView = inflator.inflate(R.layout.actionbar_site, null);
        customActionBar.setCustomView(actionBarView);
        actionBarTitleTextView = (TextView)actionBarView.findViewById(R.id.title);
        applyTextView = (TextView)actionBarView.findViewById(R.id.apply_textview);
        actionBarTitleTextView.setText("Credits");
        mapImageView = (ImageView) actionBarView.findViewById(R.id.map_imageView1);
        mapImageView.setVisibility(View.GONE);
        applyTextView.setVisibility(View.GONE);
        actionBarTitleTextView.setOnClickListener(backClickListener);
        ViewGroup.LayoutParams lp = actionBarView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
        actionBarView.setLayoutParams(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the current context so code reading it from MyApp uses this activity again
        // after returning from another screen.
        MyApp.set_cur_cntxt(this);
    }

    /**
     * Portrait gives a vertical list and landscape a horizontal one, while the divider decoration
     * is always the vertical-list kind.
     */
    private void adjustTheRecyclerViewAccordingly(){
        int orientation;
        if(CreditsActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            orientation = LinearLayoutManager.VERTICAL;
        }else {
            orientation = LinearLayoutManager.HORIZONTAL;
        }
        mLayoutManager = new LinearLayoutManager(this, orientation, false);
        itemsRecyclerView.setLayoutManager(mLayoutManager);
        itemsRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));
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

    private void postCreditsEvent(){
        Map<String,String> articleParams = MyApp.getInstance().getLocationData();
        // Passing true makes this a timed event, which stays open until endTimedEvent is called
        // with the same key.
        FlurryAgent.logEvent(eventKey, articleParams,  true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The timed event is ended after the default back handling has finished the activity.
        FlurryAgent.endTimedEvent(eventKey);
    }
}
