/*
 * Startup screen that prepares local data and then routes the user onward. onCreate starts crash
 * reporting and PacketZoom, copies bundled images from assets into the app's external files folder
 * on a background task, registers for GCM push, and asks the server whether a newer global
 * database exists. Only when the image copy ends does the splash image start zooming, and the end
 * of that animation calls goToHome, which opens FirstTimeSplash on the first launch and HomeScreen
 * after that. The GCM registration and the database download run alongside and do not hold up
 * navigation. Branch is started in onStart using the data of the current intent, which onNewIntent
 * keeps up to date.
 */
package com.melravio.melravio.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.response.VersionResponse;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.retrofitservice.ApiServices;
import com.melravio.tajmahal.R;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.packetzoom.speed.PacketZoomClient;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class SplashScreen extends Activity {
    private ImageView splashImageView;
    private Animation zoomInAnimation;
    private GoogleCloudMessaging googleCloudMessaging;


    private long fileLength = 1;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that branchIoInit, run again in onStart, reads the new link
        // data instead of the original launch intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps MyApp's shared context on this activity; Preferences and the asset copy use it.
        MyApp.set_cur_cntxt(this);
    }

    /**
     * Starts a Branch session for the intent's link. On success with +clicked_branch_link true, up
     * to seven named link values are put into the map from getLocationData and logged to Flurry as
     * "branchio".
     */
    private void branchIoInit(){
        Branch branch = Branch.getInstance();

// Branch init
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    try {
                        // params are the deep linked params associated with the link that the user clicked -> was re-directed to this app
                        boolean fromLink = referringParams.getBoolean("+clicked_branch_link");
                        if(fromLink){
                            HashMap<String, String> params = MyApp.getInstance().getLocationData();
                            try{
                                // Each key has its own try, so a missing key skips only that value
                                // and the remaining keys are still read.
                                String key = "key1";
                                params.put(key, referringParams.getString(key));
                            }catch(JSONException j){};
                            try{
                                String key = "key2";
                                params.put(key, referringParams.getString(key));
                            }catch(JSONException j){};
                            try{
                                String key = "~marketing";
                                params.put(key, referringParams.getString(key));
                            }catch(JSONException j){};
                            try{
                                String key = "~creation_source";
                                params.put(key, referringParams.getString(key));
                            }catch(JSONException j){};
                            try{
                                String key = "~campaign";
                                params.put(key, referringParams.getString(key));
                            }catch(JSONException j){};
                            try{
                                String key = "~channel";
                                params.put(key, referringParams.getString(key));
                            }catch(JSONException j){};
                            try{
                                String key = "~feature";
                                params.put(key, referringParams.getString(key));
                            }catch(JSONException j){};
                            FlurryAgent.logEvent("branchio" , params);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, this.getIntent().getData(), this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.set_cur_cntxt(this);
        // Crashlytics is set up before the rest of startup so failures in later steps can be
        // reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        MyApp.set_cur_cntxt(this);
        // The PacketZoom app ID and API key come from string resources.
        PacketZoomClient.init(MyApp.get_cur_cntxt(), getResources().getString(R.string.pz_appID), getResources().getString(R.string.pz_apikey));
        // The copy runs off the main thread; its onPostExecute starts the animation, so navigation
        // waits for the copy to finish.
        new CopyData().execute();
        registerGCM();
        update_global_db();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible, including after onNewIntent.
        branchIoInit();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    Animation.AnimationListener zoomInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // This is the only call to goToHome, so the screen stays until the zoom animation
            // ends.
            goToHome();
        }
    };

    /**
     * Must run on the UI thread; CopyData calls it from onPostExecute.
     */
    private void initialize() {
        splashImageView = (ImageView) findViewById(R.id.imageView1);
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setAnimationListener(zoomInListener);
        splashImageView.startAnimation(zoomInAnimation);
    }

    /**
     * Asks the server for the latest global database version and compares it with the version
     * saved in Preferences. Example: saved 3 and latest 5 builds a URL ending in version=5 and
     * starts UpdateDb with "5"; an equal or lower version does nothing. Failures are ignored, so
     * the check simply runs again on the next launch.
     */
    private void update_global_db(){
        ApiServices mApiService = MyApp.getInstance().getmApiServices();
        Call<VersionResponse> call = mApiService.get_global_db_latest_version();
        call.enqueue(new Callback<VersionResponse>() {
            @Override
            public void onResponse(Response<VersionResponse> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    VersionResponse respnce = response.body();
                    // The success flag is compared as the string "true".
                    if(respnce.getSuccess().equals("true")){
                        int latest = respnce.getData().getVersion();
                        Preferences prefs = new Preferences(MyApp.get_cur_cntxt());
                        int cur_version = prefs.get_global_db_version();
                        if(latest > cur_version ){
                            String url = "https://api.tourapp.example/v2/api/index/get-db?os=android&version="+latest;
                            // Parent of the database path, the app's databases folder, which is
                            // created if missing before the file is written into it.
                            String db_path =  getDatabasePath(MyApp.getGlobal_db_name()).getParent() + "/";
                            File outPutFile = new File(db_path);
                            if(!outPutFile.isDirectory())
                                outPutFile.mkdir();
                            outPutFile = new File( outPutFile, "captivatourdb.sqlite");
                            // The version is passed as a string because every AsyncTask argument
                            // here is a String.
                            new UpdateDb().execute( url , outPutFile.getAbsolutePath() , (""+latest));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    // Async Task to update the app database
    public class UpdateDb extends  AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            // strings[0] = url to update
            // strings[1] = path of database file
            // strings[2] = version number of new db to update cur_version_number on completion
            try{
                // The version is parsed before the download, so a non-numeric value fails before
                // any file is written.
                int latest = Integer.parseInt(strings[2]);
                MyApp.urlToFile(strings[0] , strings[1]);
                Preferences prefs = new Preferences(MyApp.get_cur_cntxt());
                // Saved only after urlToFile returns without throwing; a failed download keeps the
                // old version, so the next launch tries again.
                prefs.update_global_db_version(latest);
            }catch(Exception e ){
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }


    public class CopyData extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread; the returned string is not read by onPostExecute.
            copyImages();
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            initialize();
        }
    }

    /**
     * Copies each file in the asset folder named by image_dir_name into the app's external files
     * folder under get_global_image_dirPath. A failure on one file is logged and the loop moves on
     * to the next.
     */
    private void copyImages() {
        String image_dir_name = getString(R.string.image_dir_name);
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list(image_dir_name);
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }

        for (String currentFileName : files) {
            System.out.println("File name => " + currentFileName);
            try {
                File mFolder = new File(MyApp.get_cur_cntxt().getExternalFilesDir(null) + "/" + image_dir_name);
                if (!mFolder.exists()) {
                    // mkdirs also creates any missing parent folders.
                    mFolder.mkdirs();
                }
                // A file copied by an earlier start is skipped; the next file is still copied.
                if (isFileExists(MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_global_image_dirPath() + currentFileName))
                    continue;
                // try-with-resources closes both streams even when copyFile throws.
                try (InputStream in = assetManager.open(image_dir_name + "/" + currentFileName);
                     OutputStream out = new FileOutputStream(MyApp.get_cur_cntxt().getExternalFilesDir(null) + MyApp.get_global_image_dirPath() + currentFileName)) {
                    copyFile(in, out);
                    out.flush();
                }
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
        }
    }

    private boolean isFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read; a
     * 2500-byte file is written as 1024, 1024 and 452 bytes.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Logs the open to Flurry with the location data and opens the next screen without a
     * transition animation.
     */
    private void goToHome() {
        Preferences prefs = new Preferences(this);
        HashMap<String, String> params = MyApp.getInstance().getLocationData();
        if (prefs.isAppOpenedFirstTime()) {
            FlurryAgent.logEvent(getString(R.string.app_opened_first_time) , params);
            // Cleared before leaving, so later launches take the HomeScreen branch.
            prefs.setAppOpenedFirstTime();
            startActivity(new Intent(this, FirstTimeSplash.class));
            overridePendingTransition(0, 0);
            // finish keeps Back from returning to the splash.
            finish();
        } else {
            FlurryAgent.logEvent(getString(R.string.app_opened) , params);
            startActivity(new Intent(this, HomeScreen.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Works out a GCM registration id on a background thread and stores it in Preferences. The
     * legacy GCMRegistrar path runs only when Play Services reports SERVICE_MISSING; any other
     * status returns null.
     */
    public void registerGCM() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
                String registrationId;
                if (status == ConnectionResult.SERVICE_MISSING) {
                    // The device and manifest checks and the GoogleCloudMessaging instance happen
                    // once, while the field is still null.
                    if (googleCloudMessaging == null) {
                        GCMRegistrar.checkDevice(SplashScreen.this);
                        GCMRegistrar.checkManifest(SplashScreen.this);
                        googleCloudMessaging = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    registrationId = GCMRegistrar.getRegistrationId(SplashScreen.this);
                    if (registrationId.equals("")) {
                        // register is asynchronous, so this pass still returns the empty id and
                        // onPostExecute may schedule a retry.
                        GCMRegistrar.register(SplashScreen.this, getResources().getString(R.string.gcm_project_id));
                    }
                } else {
                    registrationId = null;
                }
                return registrationId;
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId != null && regId.length() > 0) {
                    new Preferences(SplashScreen.this).setDeviceToken(regId);
                } else {
                    String deviceToken = new Preferences(SplashScreen.this).getDeviceToken();
                    // keep retrying, every few seconds, until a device token is stored
                    if (deviceToken == null || deviceToken.length() == 0) {
                        // The Handler is created in onPostExecute on the main thread, so the retry
                        // runs there after 5000 ms. When Play Services is present regId is always
                        // null, so retries continue while no token is stored.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registerGCM();
                            }
                        }, 5000);
                    }
                }
            }
        }.execute(null, null, null);
    }
}
