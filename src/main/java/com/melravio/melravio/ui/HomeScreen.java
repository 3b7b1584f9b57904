/*
 * Builds the tour-picking home screen: a vertical list whose first row is one main monument (the
 * monument with code TJMHL) and whose other rows are locations, each with a horizontal strip of
 * its monuments. onCreate reads locations and monuments from DBManager into the activity's fields,
 * and MainAdapter and SecAdapter then read those same fields to bind rows. Tapping the header
 * stores the monument in MyApp and opens ToursActivity. Tapping a strip monument shows a store
 * dialog instead. Drawer, rating prompt and Google/Facebook sign-in results are also handled here.
 */
package com.melravio.melravio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Locations_G;
import com.melravio.melravio.data.Monument_G;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.tajmahal.R;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.common.ConnectionResult;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeScreen extends BaseDrawerActivity {

    /**
     * Locations in database order; index i here is also row i of mon_twoD_list and position i + 1
     * of the main list.
     */
    ArrayList<Locations_G> loc_list;
    /**
     * One monument list per location, in the same order as loc_list, with the main monument taken
     * out; stays null when there are no locations.
     */
    ArrayList<ArrayList<Monument_G>> mon_twoD_list;
    /**
     * Set only if a monument with code TJMHL is found while loading; the header binds from it.
     */
    Monument_G mainMonument;
    Locations_G mainLocation;
    /**
     * Cached count of locations; MainAdapter adds one to it for the header row.
     */
    int loc_list_size;
    ArrayList<Monument_G> mon_List;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Opens the inherited navigation drawer when the new intent carries signIn = true, so a
        // sign-in redirect lands with the drawer shown.
        if (intent.getBooleanExtra("signIn", false)) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onResume() {
        // Registers this activity as MyApp's current context before the base class resumes,
        // because other code here reads the context back from MyApp.
        MyApp.set_cur_cntxt(this);
        super.onResume();
        toolbar_drawer("PICK TOUR");

        MyApp.showToast("homescreen OnResume", false);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(),
                getString(R.string.MY_ACCOUNT_CONVERSION_ID));

        // Must come before the DBManager lookup and adapter construction, since both fetch the
        // context through MyApp.get_cur_cntxt().
        MyApp.set_cur_cntxt(this);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_home_screen);


        DBManager mDbManager = DBManager.getInstance(MyApp.get_cur_cntxt());

        loc_list = mDbManager.getLocations();
        loc_list_size = loc_list.size();
        // With zero locations the loop is skipped and the list shows only the header row.
        if (loc_list_size > 0) {
            mon_twoD_list = new ArrayList<ArrayList<Monument_G>>(loc_list_size);

            for (int i = 0; i < loc_list_size; i++) {
                ArrayList<Monument_G> monumentsList = mDbManager.getAllMonumenOfLocation(loc_list.get(i).getId());
                // the main monument is shown as the header, not in its location's row
                for (int x = 0; x < monumentsList.size(); x++) {
                    // Once a match is found it is held in the main fields and removed from this
                    // row's list, so it appears only once on screen.
                    if (monumentsList.get(x).getCode().equals("TJMHL")) {
                        mainMonument = monumentsList.get(x);
                        monumentsList.remove(x);
                        mainLocation = loc_list.get(i);
                    }
                }
                // Adding at index i keeps each monument list aligned with its location in
                // loc_list.
                mon_twoD_list.add(i, monumentsList);
            }
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_main);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Built after loading finishes because its item count and bindings read loc_list_size and
        // the lists filled above.
        MainAdapter mainAdapter = new MainAdapter();
        rv.setAdapter(mainAdapter);


        // The rating prompt, Flurry event and both sign-in setups run after the list is in place.
        handle_rate_intent();

        FlurryAgent.logEvent(getString(R.string.select_Monument_Screen), MyApp.getInstance().getLocationData());

        googleSignSetUp();

        facebook_login_init();


    }

    /**
     * Shows the rating dialog only when the launching intent has the extra rateApp equal to
     * "rate"; any other value or no extra does nothing.
     */
    private void handle_rate_intent() {
        String rateApp = getIntent().getStringExtra("rateApp");

        // Returning early on a missing extra keeps equals() from being called on null.
        if (rateApp == null) return;

        if (rateApp.equals("rate")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder((HomeScreen.this));

            builder.setTitle(getString(R.string.rate_melravio));
            builder.setMessage(getString(R.string.liked_captivatout_msg));

            String positiveText = "Ok";
            builder.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // positive button logic
                            MyApp.takeUserToRate(HomeScreen.this);
                            dialog.cancel();
                        }
                    });

            String negativeText = "No Thanks";
            builder.setNegativeButton(negativeText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // negative button logic
                            Preferences preferences = new Preferences(MyApp.get_cur_cntxt());
                            // Declining records the choice through Preferences; what that setting
                            // controls lies outside this class.
                            preferences.set_should_ReqForRating();
                            dialog.cancel();
                        }
                    });

            android.app.AlertDialog dialog = builder.create();
            // display dialog
            dialog.show();
        }
    }


    @Override
    public void onBackPressed() {
        // Closes an open drawer first; only when it is already closed does Back fall through to
        // the normal activity behaviour.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

	/*
        class to show secondary recycler view for main screen recycler view

	 */
    private class SecAdapter extends RecyclerView.Adapter<SecAdapter.ViewHolder> {
        /**
         * Index into mon_twoD_list selecting which location's monuments this strip shows.
         */
        int row;
        String image_dir_name = MyApp.get_cur_cntxt().getString(R.string.image_dir_name);

        public SecAdapter(int row_no) {
            row = row_no;
        }

        @Override
        public SecAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_item_sec, parent, false);
            SecAdapter.ViewHolder ret_holder = new SecAdapter.ViewHolder(v);
            return ret_holder;
        }

        @Override
        public void onBindViewHolder(SecAdapter.ViewHolder holder, int position) {

            final Monument_G monument = mon_twoD_list.get(row).get(position);
            // Each space becomes a line break, so a name like "Red Fort" is shown as "RED" over
            // "FORT" after upper-casing.
            String mon_name = monument.getName().replace(" ", "\n");
            holder.tv.setText(mon_name.toUpperCase());
            // Image path is the app's external files directory, then the image_dir_name folder,
            // then the monument's image file name.
            File imgFile = new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + "/" + image_dir_name + "/" + monument.getImage_name());
            // The bitmap is only set when the file exists on disk.
            if (imgFile.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                holder.iv.setImageBitmap(myBitmap);

            }


            // Tapping a monument in a location row does not open tours. It offers the store page
            // of the com.melravio.melravio package instead.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Dialog dialog = new Dialog(HomeScreen.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_redirect_play_store);
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    Button laterButton = (Button) dialog.findViewById(R.id.later_button);
                    Button OkButton = (Button) dialog.findViewById(R.id.ok_button);

                    laterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });


                    OkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Tries the store app's market scheme first.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melravio.melravio")));

                            } catch (ActivityNotFoundException anfe) {
                                // Falls back to the web store page when no activity can handle the
                                // market URI.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.melravio.melravio")));

                            }
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Strip length is the size of this location's list after the main monument was
            // removed.
            return mon_twoD_list.get(row).size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv;
            private ImageView iv;


            public ViewHolder(View v) {
                super(v);
                tv = (TextView) v.findViewById(R.id.tv_mon);
                iv = (ImageView) v.findViewById(R.id.iv_mon);
            }

        }
    }

	/*
		 class for main screen recycler view

	 */

    private class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        String image_dir_name = MyApp.get_cur_cntxt().getString(R.string.image_dir_name);

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header (type 0); every other position is a location row (type 1).
            return (position == 0) ? 0 : 1;
        }

        public MainAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder ret_holder;

            // Type 0 inflates the header layout with ViewHolderHeader; anything else uses the
            // location-row layout and ViewHolder.
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_main_item_sec, parent, false);
                ret_holder = new ViewHolderHeader(v);

            } else {

                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_item_main, parent, false);
                ret_holder = new ViewHolder(v);
            }

            return ret_holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Dispatches on holder class, which matches the view type chosen in getItemViewType.
            if (holder instanceof ViewHolderHeader) {
                // Without the main monument in the database the header stays empty.
                if (mainMonument == null) return;
                String mon_name = mainMonument.getName().replace(" ", "\n");
                ((ViewHolderHeader) holder).tv1.setText("" + mon_name.toUpperCase());
                File imgFile = new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + "/" + image_dir_name + "/" + mainMonument.getImage_name());
                if (imgFile.exists()) {

                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    ((ViewHolderHeader) holder).iv.setImageBitmap(myBitmap);

                }
                ((ViewHolderHeader) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        HashMap<String, String> ld = MyApp.getInstance().getLocationData();
                        FlurryAgent.logEvent(getString(R.string.select_Monument), ld);

                        // ToursActivity gets the chosen monument from MyApp, so it must be stored
                        // before the activity starts.
                        MyApp.setCur_selected_monument(mainMonument);
                        Intent i = new Intent(HomeScreen.this, ToursActivity.class);
                        startActivity(i);


                    }
                });

            } else {
                // Row positions are shifted by one for the header: with 3 locations, position 2
                // shows loc_list.get(1) and its strip uses SecAdapter(1).
                Locations_G loc = loc_list.get(position - 1);
                ((ViewHolder) holder).tv.setText(loc.getName().toUpperCase() + ", " + loc.getCountry_name());
                ((ViewHolder) holder).rv.setLayoutManager(new LinearLayoutManager(HomeScreen.this, LinearLayoutManager.HORIZONTAL, false));
                // Each bind attaches a fresh layout manager and SecAdapter, so a recycled row
                // always shows the strip for its current position.
                SecAdapter mAdapter = new SecAdapter(position - 1);
                ((ViewHolder) holder).rv.setAdapter(mAdapter);
            }
        }


        @Override
        public int getItemCount() {

            // One header plus one row per location, e.g. 3 locations give 4 items; with none it
            // still returns 1.
            return loc_list_size + 1;
        }


        public class ViewHolderHeader extends RecyclerView.ViewHolder {
            private TextView tv1;
            private ImageView iv;

            public ViewHolderHeader(View ItemView) {
                super(ItemView);
                tv1 = (TextView) ItemView.findViewById(R.id.tv_mon);
                iv = (ImageView) ItemView.findViewById(R.id.iv_mon);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv;
            private RecyclerView rv;

            public ViewHolder(View v) {
                super(v);
                tv = (TextView) v.findViewById(R.id.tv_city);
                rv = (RecyclerView) v.findViewById(R.id.rv_sec);
            }
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called when a Google API connection cannot be made; it only shows a toast.
        MyApp.showToast("Connection Failed.");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the shared Google/Facebook handler so sign-in flows started
        // from this screen complete here.
        onActivityResultForGoogleFacebook(requestCode, resultCode, data);
    }
}
