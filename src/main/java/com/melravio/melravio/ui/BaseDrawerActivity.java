/*
 * Base activity that screens extend to get a navigation drawer plus Google and Facebook sign-in
 * backed by a server session. Either provider's success builds a LoginData from the Android ID and
 * the provider token, then either reuses the stored device token or gets one through registerGCM
 * before authenticateWithBackEnd posts it. A successful login stores the cookie, profile, access
 * token and purchases in Preferences and refreshes the drawer menu; sign-out posts a LogoutData
 * with that cookie and clears those values on success. The callbacks use drawer, callbackManager
 * and mGoogleApiClient, which are set only by toolbar_drawer, facebook_login_init and
 * googleSignSetUp, so a subclass calls those before the matching flow runs.
 */
package com.melravio.melravio.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.LoginData;
import com.melravio.melravio.data.LogoutData;
import com.melravio.melravio.data.response.LoginResponse;
import com.melravio.melravio.data.response.LogoutResponse;
import com.melravio.melravio.data.response.PurchaseInfoResponse;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.retrofitservice.ApiServices;
import com.melravio.tajmahal.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.okhttp.Headers;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Acts as the drawer menu's item listener and as the connection-failure listener that
 * enableAutoManage in googleSignSetUp requires.
 */
public class BaseDrawerActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.OnConnectionFailedListener {
    public BaseDrawerActivity(){

    }
    /**
     * Set by toolbar_drawer; closed after a backend login succeeds and when Facebook login is
     * cancelled or fails.
     */
    DrawerLayout drawer;
    /**
     * Created in facebook_login_init; onActivityResultForGoogleFacebook passes every activity
     * result to it, so it has to exist before any result arrives.
     */
    CallbackManager callbackManager;
    /**
     * Built in googleSignSetUp; both googleSignIn and googleSignOut pass it to the Google sign-in
     * API.
     */
    GoogleApiClient mGoogleApiClient;
    private String mylog = "MyLog";
    /**
     * Request code given to startActivityForResult in googleSignIn and compared in
     * onActivityResultForGoogleFacebook to tell the Google result apart.
     */
    final int RC_SIGN_IN = 7;
    /**
     * Created on the first background run of registerGCM and reused afterwards; its null check
     * also decides whether the device and manifest checks run.
     */
    private GoogleCloudMessaging googleCloudMessaging;

    /**
     * Holds the state the sign-in and sign-out flows share: cookie, user ID, provider, device
     * token and purchases.
     */
    Preferences preferences;

    protected void onCreate(Bundle savedInstanceState) {
        // Assigned in onCreate so it is ready before any sign-in callback or navigation click
        // reads it.
        preferences = new Preferences(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * The ID token is requested for the server client ID so it can be sent to the backend in
     * handleSignInResult; enableAutoManage ties the client's connection to this activity's
     * lifecycle and routes failures to onConnectionFailed.
     */
    protected void googleSignSetUp(){
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .requestId()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    protected void facebook_login_init(){
        // The SDK is initialized before the callback manager is created and the callback is
        // registered on the shared LoginManager instance.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A null result is ignored, leaving the drawer open with no message.
                        if (loginResult != null) {
                            MyApp.showToast("Facebook Sign In success.");
                            Profile.getCurrentProfile();
                            // The Android ID identifies the device in both the login and the
                            // logout payloads.
                            String device_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
                            AccessToken accessToken = loginResult.getAccessToken();
                            LoginData loginData = new LoginData();
                            loginData.setDeviceId(device_id);
                            loginData.setToken(accessToken.getToken());
                            loginData.setService("facebook");
                            // An empty expiry date is sent for both providers.
                            loginData.setTokenExpiryDate("");
                            // With no stored device token the login waits for GCM registration,
                            // and registerGCM calls authenticateWithBackEnd itself once it has a
                            // token; otherwise the stored token is attached and the backend is
                            // called at once.
                            if(preferences.getDeviceToken().length() ==0 || preferences.getDeviceToken().equals("")){
                                registerGCM(loginData);
                            }else{
                                loginData.setDeviceToken(preferences.getDeviceToken());
                                authenticateWithBackEnd(loginData);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both just close the drawer without any message.
                        drawer.closeDrawers();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        drawer.closeDrawers();
                    }

                });
    }


    /**
     * Expects the content view to contain the toolbar, drawer_layout and nav_view ids; the toggle
     * lets the toolbar's button open the drawer and syncState matches its icon to the drawer's
     * current open or closed state.
     */
    protected void toolbar_drawer(String title){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
       toolbar.setTitle(title);
        toolbar.setLogo(R.drawable.app_icon_1);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A null tint list leaves the menu icons in their own colors instead of tinting them.
        navigationView.setItemIconTintList(null);
        // Menu items are shown or hidden from the stored sign-in state right after the drawer is
        // wired.
        updateNavigationView();
    }

    /**
     * Signed in means a non-empty stored user ID: after callSignOut stores "" the two sign-in
     * items reappear and sign-out hides, and the reverse after authenticateWithBackEnd stores an
     * ID.
     */
    protected void updateNavigationView(){
        NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
        boolean signedIn = new Preferences(this).getUserId().length() > 0;
        nav.getMenu().findItem(R.id.nav_google_sign_in).setVisible(!signedIn);
        nav.getMenu().findItem(R.id.nav_facebook_sign_in).setVisible(!signedIn);
        nav.getMenu().findItem(R.id.nav_sign_out).setVisible(signedIn);
    }


    protected void signOut(){
        LogoutData logOutData = new LogoutData();
        String device_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        logOutData.setDeviceId(device_id);
        // The provider string is the provider type the backend returned at login, matched by
        // substring, so for example "google" selects the Google sign-out.
        String service = preferences.getProviderService();
        if(service.contains("google")){
            googleSignOut();
        }else if(service.contains("facebook")){
            LoginManager.getInstance().logOut();
        }
        // Device token, provider and user ID are read here, before callSignOut clears them on a
        // successful response.
        logOutData.setDeviceToken(preferences.getDeviceToken());
        logOutData.setService(service);
        logOutData.setUserId(preferences.getUserId());
        LoginManager.getInstance().logOut();
        // The local provider sign-out has already run by this point, so a failed backend request
        // leaves the provider signed out while the stored user ID and cookie remain.
        callSignOut(logOutData);
    }

    protected void googleSignOut(){
        // The callback is empty, so nothing waits for or reacts to the Google sign-out result.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    /**
     * Sends the stored cookie as the session with the JSON tree of the logout data, and only a
     * successful response resets local state.
     */
    protected void callSignOut(LogoutData logoutData){
        Gson gson = new Gson();
        JsonElement json = gson.toJsonTree(logoutData);
        ApiServices apiServices = MyApp.getInstance().getmApiServices();
        Call<LogoutResponse> call = apiServices.logOutBackEnd(preferences.getCookie(), json);
        call.enqueue(new Callback<LogoutResponse>() {
            @Override
            public void onResponse(Response<LogoutResponse> response, Retrofit retrofit) {
                LogoutResponse logoutResponse = response.body();
                // A response without a parsed body, or one whose success flag is false, changes
                // nothing and shows no message.
                if(logoutResponse != null){
                    if(logoutResponse.getSuccess()){
                        MyApp.showToast("Successfully logged out");
                        preferences.setUserId("");
                        preferences.deleteAllPurchase();
                        preferences.setCookie("");
                        // Clearing the device token means the next login goes through registerGCM
                        // again before reaching the backend.
                        preferences.setDeviceToken("");
                        updateNavigationView();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // On a network failure all stored values, including the user ID, stay as they
                // were.
                MyApp.showToast("logged out Failed  " + t.toString(), false);
                t.printStackTrace();
            }
        });
    }

    /**
     * Opens the Google account picker; its result comes back through onActivityResult with
     * RC_SIGN_IN and is handled only if the subclass forwards it to
     * onActivityResultForGoogleFacebook.
     */
    protected void googleSignIn(){
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    protected void handleSignInResult(GoogleSignInResult result) throws UnsupportedEncodingException{
        if (result.isSuccess()) {
            // Signed in successfully.
            GoogleSignInAccount acct = result.getSignInAccount();

            // This ID token exists because googleSignSetUp requested one for the server client ID.
            String id_token = acct.getIdToken();
            String device_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            LoginData loginData = new LoginData();
            loginData.setDeviceId(device_id);
            loginData.setToken(id_token);
            loginData.setService("google");
            loginData.setTokenExpiryDate("");
            // Same device-token branching as the Facebook path: register first when none is
            // stored, otherwise authenticate straight away.
            if(preferences.getDeviceToken().length() ==0 || preferences.getDeviceToken().equals("")){
                registerGCM(loginData);
            }else{
                loginData.setDeviceToken(preferences.getDeviceToken());
                authenticateWithBackEnd(loginData);
            }

        } else {
            // An unsuccessful result only shows a toast; no state changes and the drawer stays
            // open.
            MyApp.showToast("Google SignIn Failed!");
        }
    }

    protected void authenticateWithBackEnd(LoginData loginData){
        Gson gson = new Gson();
        JsonElement json = gson.toJsonTree(loginData);
        ApiServices apiServices = MyApp.getInstance().getmApiServices();
        // The login request carries no cookie; the session cookie comes from this response's
        // headers.
        Call<LoginResponse> call = apiServices.logInBackEnd(json);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                // Non-2xx responses, missing bodies and a false success flag are all ignored
                // without any message.
                if(response.isSuccess()){
                    LoginResponse loginResponse = response.body();
                    if(loginResponse != null){
                        if(loginResponse.getSuccess()){
                            // A new Preferences on MyApp's current context shadows the field for
                            // the rest of this callback.
                            Preferences preferences = new Preferences(MyApp.get_cur_cntxt());
                            Headers headers = response.headers();
                            String cookie = "";
                            // Every Set-Cookie header overwrites the stored cookie, so with two
                            // such headers only the second value is kept; with none, the previous
                            // cookie stays.
                            for(int i = 0; i< headers.size(); i++){
                                if(headers.name(i).equalsIgnoreCase("Set-Cookie")){
                                    cookie = headers.value(i);
                                    preferences.setCookie(cookie);
                                }
                            }
                            // When success is true, the data and user info objects are read
                            // without null checks.
                            preferences.setUserId(loginResponse.getData().getUserInfo().getId());
                            preferences.setUserFirstName(loginResponse.getData().getUserInfo().getFirstName());
                            preferences.setUserLatName(loginResponse.getData().getUserInfo().getLastName());
                            preferences.setUserEmail(loginResponse.getData().getUserInfo().getUserEmail());
                            String provider = loginResponse.getData().getUserInfo().getProviderType();
                            preferences.setProviderService(provider);
                            preferences.setFirstTourFree(loginResponse.getData().getFirstTourFree());
                            preferences.setAccessToken(loginResponse.getData().getAccessToken());
                            Log.d(mylog, "Access Token received");
                            updateNavigationView();
                            // Capitalizes only the first character for the message, so "facebook"
                            // becomes "Facebook"; an empty value is left as is.
                            if(provider != null && provider.length() >0){
                                provider = provider.substring(0, 1).toUpperCase() + provider.substring(1);
                            }

                            String nav_text = "Logged in successfully with your " + provider + " account. All your purchases will be saved under this account";
                            // Purchases from the response are written to preferences before the
                            // confirmation dialog appears.
                            syncPurchases(loginResponse.getData().getPurchaseInfo());
                            MyApp.show_Dialog(MyApp.get_cur_cntxt(), "Logged In successfully", nav_text, true);
                            drawer.closeDrawers();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Failure only shows and logs the error; preferences and the menu are unchanged.
                MyApp.showToast("Authentication Failed. " + t.getMessage());
                t.printStackTrace();
                Log.e("may3",t.toString() + " " +t.toString());
                t.printStackTrace();
            }
        });

    }

    /**
     * Asks for public_profile and email; the outcome arrives through callbackManager at the
     * callback registered in facebook_login_init.
     */
    protected void facebookSignIn() {
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile", "email"));
    }

    protected void onActivityResultForGoogleFacebook(int requestCode, int resultCode,Intent data) {

        // Only RC_SIGN_IN is treated as Google; every request code, Google's included, is then
        // passed to callbackManager, which handles the Facebook codes.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            try {
                handleSignInResult(result);
            }catch (Exception e){
                e.printStackTrace();
                MyApp.showToast("onActivityResultForGoogleFacebook" +e.getMessage());
            }
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);



    }




    /**
     * Dispatches on the item ID; the drawer is closed and true returned for every item, including
     * IDs not listed here.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_setting) {
            startActivity(new Intent(BaseDrawerActivity.this,SettingsActivity.class));
            // No enter animation for the settings screen; this screen leaves with the slide
            // animation.
            overridePendingTransition(0, R.anim.slide_right_activity);
        } else if (id == R.id.nav_about) {
            // About and FAQ open the same screen; only the extra "x" differs.
            startActivity(new Intent(BaseDrawerActivity.this, FaqScreen.class).putExtra("x", FaqScreen.SHOW_ABOUT));
        } else if (id == R.id.nav_faq) {
            startActivity(new Intent(BaseDrawerActivity.this, FaqScreen.class).putExtra("x", FaqScreen.SHOW_FAQ));
        } else if (id == R.id.nav_google_sign_in) {
            googleSignIn();
        } else if (id == R.id.nav_facebook_sign_in) {
            facebookSignIn();
        } else if (id == R.id.nav_sign_out) {
            signOut();
        }  else if (id == R.id.nav_rate) {
               MyApp.takeUserToRate(this);
        } else if (id == R.id.nav_share) {

            // Share builds a short link asynchronously; the chooser opens only if the link is
            // created, and on error nothing is shown.
            LinkProperties linkProperties = new LinkProperties()
                    .setFeature("sharing");

            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()

                    .setCanonicalIdentifier("item/demo_user")
                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);


            // The listener runs after this method has returned and the drawer has already closed.
            branchUniversalObject.generateShortUrl(this, linkProperties,
                    new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                Log.i("MyApp", "got my Branch link to share: " + url);
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                String msg =
                                        "Hey! I tried out MelraVio - it's an audio visual guide to the top monuments in India.\n" +
                                                "I think you'll like it too.";
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I loved this travel app!");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg + "\n" + url);
                                startActivity(Intent.createChooser(sendIntent, "Share using"));
                            }
                        }
                    });
        }

        // Looks the drawer up again instead of using the field.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reached through enableAutoManage when the Play services connection fails; only a toast is
     * shown.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        MyApp.showToast("Connection Failed.");
    }

    /**
     * Each entry's tour and monument ID strings are parsed to ints and marked purchased; earlier
     * purchases are not removed here, since only callSignOut deletes them.
     */
    public void syncPurchases(List<PurchaseInfoResponse> purchaseInfoResponseList){
        String res = "monumentId    TourId\n";
        for(int i =0;i< purchaseInfoResponseList.size();i++){
            PurchaseInfoResponse purchaseInfoResponse = purchaseInfoResponseList.get(i);
            int tourId = Integer.parseInt(purchaseInfoResponse.getTourId());
            int monument_id = Integer.parseInt(purchaseInfoResponse.getMonumentId());
            // Builds a two-column listing for the toast; an entry with monument "3" and tour "12"
            // adds the line "3   12".
            res += monument_id+"   "+tourId + "\n";
            preferences.set_Tour_Purchased(monument_id,tourId);
        }
        MyApp.showToast(res, false);
    }


    /**
     * Runs registration work on a background thread and continues the login on the main thread in
     * onPostExecute.
     */
    public void registerGCM(final LoginData loginData) {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                if (googleCloudMessaging == null) {
                    GCMRegistrar.checkDevice(BaseDrawerActivity.this);
                    GCMRegistrar.checkManifest(BaseDrawerActivity.this);
                    googleCloudMessaging = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                // An empty ID triggers GCMRegistrar.register, which does not return an ID, so the
                // empty string is still what this run returns.
                String registrationID = GCMRegistrar.getRegistrationId(BaseDrawerActivity.this);
                if (registrationID.equals("")) {
                    GCMRegistrar.register(BaseDrawerActivity.this, getResources().getString(R.string.gcm_project_id));

                }
                return registrationID;
            }

            @Override
            protected void onPostExecute(Object o) {
                String registrationID = (String) o;
                // With an ID, it is stored and attached before authenticating, so later logins
                // skip registration.
                if (registrationID != null && registrationID.length() > 0) {
                    preferences.setDeviceToken(registrationID);
                    loginData.setDeviceToken(registrationID);
                    authenticateWithBackEnd(loginData);
                }else{
                    // Fall back to the stored token, otherwise retry registration
                    String storedToken = preferences.getDeviceToken();
                    if(storedToken != null && storedToken.length() > 0){
                        loginData.setDeviceToken(storedToken);
                        authenticateWithBackEnd(loginData);
                    }else{
                        // With neither a new ID nor a stored token, the whole task starts again,
                        // repeating until GCMRegistrar reports an ID.
                        registerGCM(loginData);
                    }
                }
            }
        };

        // The parameters are null because doInBackground does not read them.
        asyncTask.execute(null, null, null);
    }







}
