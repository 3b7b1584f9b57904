/*
 * Shows the selected monument's site information as a vertical list of themed cards built from a
 * JSON file in the app's external files folder. onCreate applies the theme first, then sets the
 * toolbar title, then initializeViews finds the views, reads siteInfo.json into jArray and hands
 * it to populateJson. populateJson turns each array entry into one CardView of TableRows and
 * appends it to ticket_scrollView. Flurry analytics bracket the screen: a session runs from
 * onStart to onStop, and a timed event under eventKey is started at the end of initializeViews and
 * ended in onBackPressed.
 */
package com.melravio.melravio.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.provider.Preferences;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketInfoActivity extends AppCompatActivity {
    private ImageView leftImageView, rightImageView, mapImageView, siteImageView;
    private LinearLayout ticket_scrollView;
    private Preferences mPreferences;
    private RecyclerView rv;
    private Toolbar toolbar;
    private TextView actionBarTitleTextView;
    private View actionBarView;
    /**
     * Top-level array parsed from siteInfo.json; it is set only when the file exists and parses,
     * and populateJson is called only after that.
     */
    private JSONArray jArray;
    /**
     * Flurry event name shared by postTimingsEvent and onBackPressed so the timed event is ended
     * under the same key; it stays empty until initializeViews loads it from resources.
     */
    private String eventKey = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so inflated views pick up the theme; it also creates
        // mPreferences, which setViewPagerBackground reads later.
        setTheme();
        setContentView(R.layout.activity_ticketing_info);
        MyApp.set_cur_cntxt(this);
        setActionBar();
        initializeViews();

    }
    @Override
    protected void onStart()
    {
        // call super method

        super.onStart();

        // Session opened here is closed in onStop, pairing each visible period of the screen.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop()
    {
        // call super method
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    private void setTheme() {
        mPreferences = new Preferences(this);
        // Any stored value other than "light" selects the dark theme.
        if (mPreferences.getSelectedTheme().equals("light"))
            setTheme(R.style.LightThemeNoActionBar);
        else
            setTheme(R.style.DarkthemeNoActionBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with MyApp again, as in onCreate; initializeViews and
        // populateJson read the context back through MyApp.get_cur_cntxt.
        MyApp.set_cur_cntxt(this);
    }

    private void initializeViews() {

        eventKey = this.getString(R.string.Timings_Info);

        leftImageView = (ImageView) findViewById(R.id.left_imageView2);

        leftImageView.setVisibility(View.INVISIBLE);

        rightImageView = (ImageView) findViewById(R.id.right_imageView3);
        rightImageView.setVisibility(View.INVISIBLE);
        siteImageView = (ImageView) findViewById(R.id.site_banner_imageView);
        siteImageView.setImageResource(R.drawable.img);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ticket_scrollView = (LinearLayout) findViewById(R.id.ll_child);
        // Needs ticket_scrollView to be found first, since it colours that layout.
        setViewPagerBackground();

        // Path is <external files dir>/<selected monument code>/siteInfo.json; a missing file
        // simply leaves the list empty.
        File f = new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + "/" + MyApp.get_cur_selected_monument().getCode() + "/siteInfo.json");
        if (f.exists()) {
            try (InputStream is = new FileInputStream(f)) {
                // The "\\A" delimiter matches only the start of input, so next() returns the whole
                // file as one token; an empty file throws NoSuchElementException, caught below,
                // and no cards are shown.
                String jsonTxt = new Scanner(is).useDelimiter("\\A").next();
                jArray = new JSONArray(jsonTxt);
                populateJson();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not the file existed or parsed, so the timed event always starts.
        postTimingsEvent();
    }

    @SuppressLint("ResourceAsColor")
    private void populateJson() {
        TableRow t_row;
        JSONArray rowCells = null;
        CardView mCardView;
        JSONObject entry = null;
        TableLayout table;
        TextView cell, tv_heading;
        JSONArray rows;
        JSONObject rowObject;
        boolean light;
        int row_size, r, col_size, col;
        View inflatedView;
        String heading;
        String rowKey;
        light = new Preferences(MyApp.get_cur_cntxt()).getSelectedTheme().equals("light");
        for (int pos = 0; pos < jArray.length(); pos++) {

            // Inflated against ticket_scrollView for its layout params but not attached; the card
            // is added at the end of this iteration.
            mCardView = (CardView) LayoutInflater.from(this).inflate(R.layout.listitem_ticket_info, ticket_scrollView, false);
            table = (TableLayout) mCardView.findViewById(R.id.table_layout);
            tv_heading = (TextView) table.findViewById(R.id.tv_heading);
            if (light) {
                mCardView.setCardBackgroundColor(MyApp.get_cur_cntxt().getResources().getColor(android.R.color.white));
            } else {
                mCardView.setCardBackgroundColor(MyApp.get_cur_cntxt().getResources().getColor(android.R.color.black));
            }
            try {

                entry = jArray.getJSONObject(pos);
                heading = null;
                if (entry.keys() == null)
                    return;
                // The card heading is the first key keys() returns; any further keys in the entry
                // are ignored.
                if (entry.keys().hasNext())
                    heading =  entry.keys().next();
                tv_heading.setText(heading);
                Object value = entry.get(heading);
                // Example: {"Timings":[["Mon","9","5"],{"Fri":"closed"}]} gives heading Timings,
                // one three-cell row and one two-cell row "Fri | closed"; {"Fee":40} gives a
                // single cell "40".
                if (value instanceof JSONArray) {
                    rows = (JSONArray) value;

                    row_size = rows.length();
                    for (r = 0; r < row_size; r++) {
                        Object row = rows.get(r);

                        if (row instanceof JSONArray) {

                            rowCells = (JSONArray) row;

                            // Cells beyond the third are ignored, and a shorter row leaves the
                            // remaining cells as the layout defines them.
                            col = 0;
                        col_size = rowCells.length();
                                t_row = (TableRow) LayoutInflater.from(this).inflate(R.layout.site_info_table_row, null);
                                // Fill up to three columns from the row array
                                if (col < col_size) {
                                    cell = ((TextView) t_row.findViewById(R.id.r1c1));
                                    cell.setVisibility(View.VISIBLE);
                                    cell.setText(rowCells.getString(col++));
                                }

                                if (col < col_size) {
                                    cell = ((TextView) t_row.findViewById(R.id.r1c2));
                                    cell.setVisibility(View.VISIBLE);
                                    cell.setText(rowCells.getString(col++));
                                }

                                if (col < col_size) {

                                    cell = (TextView) t_row.findViewById(R.id.r1c3);
                                    cell.setVisibility(View.VISIBLE);
                                    cell.setText(rowCells.getString(col++));
                                }
                                table.addView(t_row);

                        } else {
                            rowObject = rows.getJSONObject(r);
                            inflatedView = LayoutInflater.from(this).inflate(R.layout.site_info_table_row, null);
                            t_row = (TableRow) inflatedView.findViewById(R.id.tr1);
                            // An object row with no keys returns from populateJson entirely, so
                            // this card and every later entry are never added.
                            if (rowObject.keys() == null || !rowObject.keys().hasNext())
                                return;
                            rowKey= rowObject.keys().next();

                            cell = (TextView)t_row.findViewById(R.id.r1c1);
                            cell.setVisibility(View.VISIBLE);
                            cell.setText(rowKey);

                            cell =((TextView)t_row.findViewById(R.id.r1c2));
                            cell.setVisibility(View.VISIBLE);
                            cell.setText(rowObject.getString(rowKey));
                            table.addView(t_row);
                        }
                    }
                }
                else {
                    t_row = (TableRow) LayoutInflater.from(this).inflate(R.layout.site_info_table_row, null);
                    cell =((TextView) t_row.findViewById(R.id.r1c1));
                    cell.setVisibility(View.VISIBLE);
                    cell.setText(String.valueOf(value));

                    table.addView(t_row);
                }

            } catch (JSONException e) {
                // A bad entry stops only its own rows; the card is still appended below with
                // whatever rows were added before the exception.
                e.printStackTrace();
            }
            ticket_scrollView.addView(mCardView);
        }
    }

    private void setViewPagerBackground() {
        if (mPreferences.getSelectedTheme().equals("light")) {
            ticket_scrollView.setBackgroundColor(getResources().getColor(R.color.site_recyclerview_light_bg));

        } else {
            ticket_scrollView.setBackgroundColor(getResources().getColor(R.color.site_recyclerview_dark_bg));
        }
    }

      protected void setActionBar(){
         toolbar = (Toolbar)findViewById(R.id.toolbar);
          // The title is the selected monument's name in upper case.
          toolbar.setTitle(MyApp.get_cur_selected_monument().getName().toUpperCase());

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the timed event begun in postTimingsEvent, using the same eventKey.
        FlurryAgent.endTimedEvent(eventKey);
    }

    private void postTimingsEvent() {
        Map<String, String> mEventParams = MyApp.getInstance().getLocationData();
        // The final true makes this a timed event, with MyApp's location data attached as its
        // parameters.
        FlurryAgent.logEvent(eventKey, mEventParams, true);
    }
}
