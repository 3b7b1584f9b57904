/*
 * Shows a settings screen where the user picks a font size (small, medium or large) and a light or
 * dark theme. The choices are staged and passed to Preferences only when the Apply action in the
 * custom action bar is tapped. Startup applies the saved theme before the activity is created,
 * loads the saved values into the "previously" fields, checks the matching radio buttons, and only
 * then attaches listeners, so restoring the screen stages nothing. Each radio listener logs a
 * Flurry event, records its value in a "currently" field and recomputes whether Apply is shown. A
 * timed Flurry event opened at startup is ended when the user leaves through the title or the back
 * key.
 */
package com.melravio.melravio.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Monument_G;
import com.melravio.melravio.provider.Preferences;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    private View actionBarView;
    private TextView actionBarTitleTextView;
    private TextView applyTextView;
    private TextView fontSizeTextView;
    private TextView contrastTextView;
    private CardView fontSizeCardView;
    private CardView contrastCardView;
    private RadioButton smallTextRadioButton;
    private RadioButton mediumTextRadioButton;
    private RadioButton largeTextRadioButton;
    private RadioButton lightThemeRadioButton;
    private RadioButton darkThemeRadioButton;
    private ImageView mapImageView;

    private CardView downloadCardView;

    private Intent downloadServiceIntent;

    private Preferences mPreferences;

    /**
     * Opens the credits screen with a slide animation; the Intent's context comes from MyApp's
     * current context, which initializeViews and onResume set to this activity.
     */
    View.OnClickListener creditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(MyApp.get_cur_cntxt(), CreditsActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    };
    /**
     * Saved values as last loaded or applied; checkForChanges compares the staged values against
     * these.
     */
    private String previouslySelectedFontSize = "";
    private String previouslySelectedTheme = "";

    /**
     * Staged values from the radio listeners; "" means nothing was picked in that group since the
     * screen opened, and such a group is neither saved by Apply nor counted as changed.
     */
    private String currentlySelectedFontSize = "";
    private String currentlySelectedTheme = "";

    /**
     * Saves only the groups with a staged value, then copies it into the matching previous field
     * so checkForChanges turns false and the Apply action hides again. For example, with "medium"
     * saved, tapping large then Apply passes "large" to Preferences, both fields then hold
     * "large", and the button disappears.
     */
    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!currentlySelectedFontSize.equals("") && currentlySelectedFontSize.length() != 0) {
                mPreferences.setSelectedFontSize(currentlySelectedFontSize);
                previouslySelectedFontSize = currentlySelectedFontSize;
            }
            if (!currentlySelectedTheme.equals("") && currentlySelectedTheme.length() != 0) {
                mPreferences.setSelectedTheme(currentlySelectedTheme);
                previouslySelectedTheme = currentlySelectedTheme;
            }
            MyApp.showToast("Setting Applied.");
            showOrHideApplyButton();
        }
    };
    /**
     * Counted by checkForChanges as a pending change on its own, so Apply stays visible while this
     * is true.
     */
    private boolean stopDownload = false;
    /**
     * Acts only on the checked callback, so a button being unchecked stages nothing; the chosen
     * size is added to the location map, which becomes the Flurry event's parameters. The medium
     * and large listeners below follow the same steps with their own value.
     */
    CompoundButton.OnCheckedChangeListener smallOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                HashMap<String, String> hashmap = MyApp.getInstance().getLocationData();
                hashmap.put(getString(R.string.Font_Size_Chosen), "small");
                FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.change_Font_Size), hashmap);
                currentlySelectedFontSize = "small";
                showOrHideApplyButton();
            }
        }
    };
    CompoundButton.OnCheckedChangeListener mediumOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {

                HashMap<String, String> hashmap = MyApp.getInstance().getLocationData();
                hashmap.put(getString(R.string.Font_Size_Chosen), "medium");
                FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.change_Font_Size), hashmap);
                currentlySelectedFontSize = "medium";
                showOrHideApplyButton();
            }
        }
    };
    CompoundButton.OnCheckedChangeListener largeOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {

                HashMap<String, String> hashmap = MyApp.getInstance().getLocationData();
                hashmap.put(getString(R.string.Font_Size_Chosen), "large");
                FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.change_Font_Size), hashmap);
                currentlySelectedFontSize = "large";
                showOrHideApplyButton();
            }
        }
    };

    /**
     * The theme listeners only stage "light" or "dark"; they do not recolor the cards or radio
     * labels, which setData colors once from the saved theme.
     */
    CompoundButton.OnCheckedChangeListener lightThemeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                HashMap<String, String> hashmap = MyApp.getInstance().getLocationData();
                hashmap.put(getString(R.string.contrast_Chosen), "light");
                FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.change_Contrast), hashmap);
                currentlySelectedTheme = "light";
                showOrHideApplyButton();
            }
        }
    };
    CompoundButton.OnCheckedChangeListener darkThemeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                HashMap<String, String> hashmap = MyApp.getInstance().getLocationData();
                hashmap.put(getString(R.string.contrast_Chosen), "dark");
                FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.change_Contrast), hashmap);
                currentlySelectedTheme = "dark";
                showOrHideApplyButton();
            }
        }
    };
    /**
     * Name of the timed Flurry event; filled from R.string.Settings in initializeViews before
     * postSettingsEvent opens the event, and reused to end it.
     */
    private String eventKey = "";
    /**
     * Tapping the action bar title works as back: the activity finishes with a slide-right exit,
     * and the timed settings event opened in postSettingsEvent is ended.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
            overridePendingTransition(0, R.anim.slide_right_activity);
            FlurryAgent.endTimedEvent(eventKey);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so the chosen style
        // applies to the inflated views; setTheme also creates mPreferences, which initializeViews
        // relies on.
        setTheme();
        super.onCreate(savedInstanceState);
        HashMap<String, String> eventParams = MyApp.getInstance().getLocationData();
        FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.Settings), eventParams);
        setContentView(R.layout.activity_settings);
        initializeViews();
    }

    /**
     * Any stored theme other than "light" picks the dark action bar style.
     */
    private void setTheme() {
        mPreferences = new Preferences(SettingsActivity.this);
        if (mPreferences.getSelectedTheme().equals("light")) {
            this.setTheme(R.style.LightThemeActionBar);
        } else {
            this.setTheme(R.style.DarkThemeActionBar);
        }
    }

    private void initializeViews() {
        // Order matters here: the saved values are read before setData checks the radios, and
        // setData runs before setListeners, so those programmatic checks fire no listener and the
        // current fields stay "".
        eventKey = getString(R.string.Settings);
        MyApp.set_cur_cntxt(this);
        smallTextRadioButton = (RadioButton) findViewById(R.id.small_RadioButton06);
        mediumTextRadioButton = (RadioButton) findViewById(R.id.medium_RadioButton04);
        largeTextRadioButton = (RadioButton) findViewById(R.id.large_RadioButton05);
        lightThemeRadioButton = (RadioButton) findViewById(R.id.light_RadioButton03);
        darkThemeRadioButton = (RadioButton) findViewById(R.id.dark_RadioButton01);
        fontSizeCardView = (CardView) findViewById(R.id.fontsize_CardView02);
        contrastCardView = (CardView) findViewById(R.id.contrast_CardView01);
        downloadCardView = (CardView) findViewById(R.id.download_card_view);
        fontSizeTextView = (TextView) findViewById(R.id.font_size_TextView02);
        contrastTextView = (TextView) findViewById(R.id.contrast_TextView01);
        previouslySelectedFontSize= mPreferences.getSelectedFontSize();
        previouslySelectedTheme = mPreferences.getSelectedTheme();
        setData();
        setActionBar();
        setListeners();
        postSettingsEvent();
    }

    private void setListeners() {
        smallTextRadioButton.setOnCheckedChangeListener(smallOnCheckedChangeListener);
        mediumTextRadioButton.setOnCheckedChangeListener(mediumOnCheckedChangeListener);
        largeTextRadioButton.setOnCheckedChangeListener(largeOnCheckedChangeListener);
        lightThemeRadioButton.setOnCheckedChangeListener(lightThemeCheckedChangeListener);
        darkThemeRadioButton.setOnCheckedChangeListener(darkThemeCheckedChangeListener);
        findViewById(R.id.credits_card_view).setOnClickListener(creditClickListener);
        // The credits are the opened monument's, read from its database on the device.
        Monument_G monument = MyApp.get_cur_selected_monument();
        findViewById(R.id.credits_card_view).setVisibility(monument != null
                && mPreferences.is_mon_db_downloaded(monument.getCode()) ? View.VISIBLE : View.GONE);
    }

    /**
     * A font size other than the three known strings leaves no size button checked. For the theme,
     * anything other than "dark" takes the light branch, which checks the light button and colors
     * the text and cards for it.
     */
    private void setData() {
        if (previouslySelectedFontSize.equals("small")) {
            smallTextRadioButton.setChecked(true);
        } else if (previouslySelectedFontSize.equals("medium")) {
            mediumTextRadioButton.setChecked(true);
        } else if (previouslySelectedFontSize.equals("large")) {
            largeTextRadioButton.setChecked(true);
        }

        if (previouslySelectedTheme.equals("dark")) {
            setDarkTheme();
        } else {
            setLightTheme();
        }
    }

    private void setDarkTheme() {
        darkThemeRadioButton.setChecked(true);
        setDarkThemeToRadioButtons();
        setDarkThemeForCards();
    }


    private void setLightTheme() {
        lightThemeRadioButton.setChecked(true);
        setLightThemeToRadioButtons();
        setLightThemeForCards();
    }

    /**
     * Light mode gives all three cards a white background; setDarkThemeForCards uses black for the
     * same cards.
     */
    private void setLightThemeForCards() {
        setBackgroundForCards(fontSizeCardView, getResources().getColor(android.R.color.white));
        setBackgroundForCards(contrastCardView, getResources().getColor(android.R.color.white));
        setBackgroundForCards(downloadCardView, getResources().getColor(android.R.color.white));
    }

    private void setDarkThemeForCards() {
        setBackgroundForCards(fontSizeCardView, getResources().getColor(android.R.color.black));
        setBackgroundForCards(contrastCardView, getResources().getColor(android.R.color.black));
        setBackgroundForCards(downloadCardView, getResources().getColor(android.R.color.black));
    }

    /**
     * Light mode colors all five radio labels and both section headings with app_theme_headings;
     * setDarkThemeToRadioButtons uses white for the same seven views.
     */
    private void setLightThemeToRadioButtons() {

        setTextColor(smallTextRadioButton, getResources().getColor(R.color.app_theme_headings));
        setTextColor(mediumTextRadioButton, getResources().getColor(R.color.app_theme_headings));
        setTextColor(largeTextRadioButton, getResources().getColor(R.color.app_theme_headings));
        setTextColor(lightThemeRadioButton, getResources().getColor(R.color.app_theme_headings));
        setTextColor(darkThemeRadioButton, getResources().getColor(R.color.app_theme_headings));
        fontSizeTextView.setTextColor(getResources().getColor(R.color.app_theme_headings));
        contrastTextView.setTextColor(getResources().getColor(R.color.app_theme_headings));
    }

    /**
     * The cast requires a CardView, and every caller passes one of the CardView fields.
     */
    private void setBackgroundForCards(View view, int color) {
        ((CardView) view).setCardBackgroundColor(color);
    }

    private void setDarkThemeToRadioButtons() {
        setTextColor(smallTextRadioButton, getResources().getColor(android.R.color.white));
        setTextColor(mediumTextRadioButton, getResources().getColor(android.R.color.white));
        setTextColor(largeTextRadioButton, getResources().getColor(android.R.color.white));
        setTextColor(lightThemeRadioButton, getResources().getColor(android.R.color.white));
        setTextColor(darkThemeRadioButton, getResources().getColor(android.R.color.white));

        fontSizeTextView.setTextColor(getResources().getColor(android.R.color.white));
        contrastTextView.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void setTextColor(RadioButton view, int color) {
        view.setTextColor(color);
    }

    protected void setActionBar() {

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ActionBar customActionBar = getSupportActionBar();
        customActionBar.setDisplayShowHomeEnabled(false);
        customActionBar.setDisplayShowCustomEnabled(true);
        customActionBar.setDisplayShowTitleEnabled(false);
        // Inflating with a non-null root and no attach flag attaches the layout to the new
        // LinearLayout and returns that LinearLayout. So actionBarView is the wrapper, and the
        // lookups below search inside it.
        actionBarView = inflator
                .inflate(R.layout.actionbar_site, new LinearLayout(MyApp.get_cur_cntxt()));
        customActionBar.setCustomView(actionBarView);
        actionBarTitleTextView = (TextView) actionBarView
                .findViewById(android.support.design.R.id.title);
        applyTextView = (TextView) actionBarView
                .findViewById(R.id.apply_textview);
        actionBarTitleTextView.setText("Settings");
        mapImageView = (ImageView) actionBarView.findViewById(R.id.map_imageView1);
        mapImageView.setVisibility(View.GONE);
        // Apply starts hidden; showOrHideApplyButton reveals it once a staged value differs from
        // the saved one.
        applyTextView.setVisibility(View.GONE);
        applyTextView.setOnClickListener(applyClickListener);
        actionBarTitleTextView.setOnClickListener(backClickListener);
        // The layout params are read after setCustomView has placed the view in the bar; widening
        // them to MATCH_PARENT lets the custom view span the bar's width.
        ViewGroup.LayoutParams lp = actionBarView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        actionBarView.setLayoutParams(lp);
    }

    /**
     * Returns true when the active network's type is Wi-Fi and false when the connectivity service
     * is unavailable; the context argument is not read, since the activity's own system service is
     * used.
     */
    private boolean isOnWIFI(Context context) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            boolean isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            return isWiFi;
        }
        return false;
    }

    /**
     * Called after every staged choice and after Apply, so Apply's visibility follows
     * checkForChanges after each of these steps.
     */
    private void showOrHideApplyButton() {
        if (!checkForChanges()) {
            applyTextView.setVisibility(View.GONE);
        } else {
            applyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is true when either selection differs from the saved value, or when
     * stopDownload is set. For example, saved "medium" and a tap on small gives "small" versus
     * "medium", which is true. An untouched selection stays "" and counts as unchanged.
     */
    private boolean checkForChanges() {
        return (!currentlySelectedFontSize.equals("") && !currentlySelectedFontSize.equals(previouslySelectedFontSize))
                || (!currentlySelectedTheme.equals("") && !currentlySelectedTheme.equals(previouslySelectedTheme)) || stopDownload;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Sets this activity as MyApp's current context again each time it returns to the
        // foreground, because the listeners and the credits launch read that context.
        MyApp.set_cur_cntxt(this);
    }

    private void postSettingsEvent() {
        // The true flag makes this a timed Flurry event; it is ended with the same eventKey in
        // onBackPressed and backClickListener.
        Map<String, String> Params = MyApp.getInstance().getLocationData();
        FlurryAgent.logEvent(eventKey, Params, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the timed settings event after the default back handling has finished the activity.
        FlurryAgent.endTimedEvent(eventKey);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the Flurry session each time the activity stops, which also happens when another
        // screen such as credits fully covers it.
        FlurryAgent.onEndSession(this);
    }
}
