/*
 * Activity that fills a single text view with either the About text or the FAQ text. onCreate
 * reads the launch extra once, uses it to pick both the title and the text, and sets up the
 * toolbar with an up arrow. onOptionsItemSelected closes the screen when that arrow is pressed.
 * Both onCreate and onResume hand this activity to MyApp.set_cur_cntxt.
 */
package com.melravio.melravio.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.tajmahal.R;

/**
 * Shows the About text or the FAQ, chosen by the int extra "x" that the navigation drawer puts:
 * 1 for About, 2 for FAQ. A missing or unknown value shows About.
 */
public class FaqScreen extends AppCompatActivity {

    public static final int SHOW_ABOUT = 1;
    public static final int SHOW_FAQ = 2;

    /**
     * The text is a fixed English literal rather than a string resource, so it reads the same in
     * every locale.
     */
    private static final String ABOUT_TEXT =
            "MelraVio is an audio visual guide to the top monuments in India, with the Taj Mahal "
                    + "as its main monument.\n\n"
                    + "Each tour walks you from site to site around the monument. At every site you "
                    + "can read illustrated cards or listen to the narration while you look around, "
                    + "and a map shows where each site is and where you are.\n\n"
                    + "Tours are downloaded to your phone once, so you can enjoy them at the monument "
                    + "without an internet connection.";

    /**
     * Each FAQ entry is a question line followed by its answer, with a blank line between entries,
     * all shown in one TextView.
     */
    private static final String FAQ_TEXT =
            "How do I start a tour?\n"
                    + "Pick the monument on the home screen, choose a tour and tap its start "
                    + "button. Your first tour is free once you log in with your Google or Facebook "
                    + "account.\n\n"
                    + "Why do I need to download a tour?\n"
                    + "The audio and image files of a tour are stored on your phone, "
                    + "so the tour plays smoothly at the monument. Download it over Wi-Fi before "
                    + "your visit if you can; on mobile data the app asks before it starts.\n\n"
                    + "Can I listen to a tour offline?\n"
                    + "Yes. Once a tour is downloaded, its cards, narration and images work without "
                    + "an internet connection.\n\n"
                    + "How do purchases work?\n"
                    + "Each tour is bought once through Google Play. Log in with your Google or "
                    + "Facebook account so your purchases are saved under it; you can then recover "
                    + "them even if you delete the app or move to another phone.\n\n"
                    + "How does the map work?\n"
                    + "The map shows the monument and the sites of your tour, along with food "
                    + "courts, rest rooms and the best photo spots. Tap the monument to zoom in to "
                    + "its sites.\n\n"
                    + "Can I change how the text looks?\n"
                    + "Yes. In Settings you can choose a small, medium or large font and a light or "
                    + "dark theme.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // The same call is repeated in onResume, so this screen is handed to MyApp again whenever
        // it returns to the foreground.
        MyApp.set_cur_cntxt(this);

        // The drawer puts the extra as an int, so it is read as an int.
        boolean showFaq = getIntent().getIntExtra("x", SHOW_ABOUT) == SHOW_FAQ;
        // showFaq is true only for the value 2. For example, an extra of 3 or no extra at all
        // gives false, so the title is "About" and ABOUT_TEXT is shown.
        String title = showFaq ? "FAQ" : "About";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        // Only a theme without its own action bar lets the toolbar take that role.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // setSupportActionBar puts the activity's label on the toolbar, so the chosen title is
            // set again through the action bar after that call.
            actionBar.setTitle(title);
            // This shows the up arrow, whose clicks arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView faqTextView = (TextView) findViewById(R.id.faq_text);
        faqTextView.setText(showFaq ? FAQ_TEXT : ABOUT_TEXT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp.set_cur_cntxt(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, returning to where the drawer was opened.
        if (item.getItemId() == android.R.id.home) {
            // finish ends this activity without starting a parent screen, so whatever lies below
            // it in the back stack is shown again.
            finish();
            return true;
        }
        // Any other item is left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
