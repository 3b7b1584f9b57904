/*
 * Tests signing in from the home drawer with Google or Facebook, the login at the stub server that
 * follows, and signing out. Each test rebuilds HomeScreen and clears the server's request log. The
 * results of the sign-in screens are built by hand and handed back through receiveResult, as if
 * the SDK screens had answered. The app then logs in, and the tests compare the stored Preferences
 * with the session that the server's Accounts holds. When no device token is stored, a push
 * registration runs first and its id travels to the server. Sign-out clears the local session and
 * purchases only when the server accepts it.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.util.Base64;
import android.view.Menu;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.melravio.melravio.data.response.PurchaseInfoResponse;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.service.GcmIntentService;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.server.Accounts;
import com.melravio.server.StubServer;
import com.melravio.tajmahal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Sign-in from the drawer with Google or Facebook, the server login it leads to, and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final StubServer server = StubServer.start();
    private HomeScreen home;
    private Preferences prefs;

    @Before
    public void openHome() {
        // Clearing the request log makes checks such as noneMatch see only this test's requests.
        server.clearRequests();
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        prefs = new Preferences(home);
    }

    private Menu drawer() {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps the drawer entry and returns the sign-in screen it started for a result. */
    private IntentForResult tap(int entry, Class<?> screen) {
        // This runs the entry's menu action as a tap would. The assertion then makes sure the
        // expected sign-in screen was started for a result.
        drawer().performIdentifierAction(entry, 0);
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Google's sign-in screen answers with the account, as Play services delivers it. */
    private void googleAnswers(Intent data) {
        IntentForResult started = tap(R.id.nav_google_sign_in,
                com.google.android.gms.auth.api.signin.internal.SignInHubActivity.class);
        // The fabricated data comes back under the original request, so HomeScreen's result
        // handling treats it as the sign-in screen's answer.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private static Intent googleAccount(String email, String given, String family) throws Exception {
        // The values are spliced in without escaping, so the arguments must not contain quotes or
        // backslashes.
        String claims = "{\"sub\":\"7\",\"email\":\"" + email + "\",\"given_name\":\"" + given
                + "\",\"family_name\":\"" + family + "\"}";
        // The token has three dot-separated parts. The middle one is the claims JSON in URL-safe
        // Base64, with no padding and no line wrapping.
        String idToken = "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
        // the form Play services stores a signed-in account in
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"7\",\"tokenId\":\"" + idToken
                + "\",\"email\":\"" + email + "\",\"expirationTime\":\"4102444800\","
                + "\"obfuscatedIdentifier\":\"7\",\"grantedScopes\":[\"email\",\"profile\"]}");
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** FacebookActivity answers the login request it was started with, as its result intent carries it. */
    private void facebookAnswers(String token) {
        IntentForResult started = tap(R.id.nav_facebook_sign_in, FacebookActivity.class);
        // The app id is read from resources so that the token matches the app's own configuration.
        AccessToken accessToken = new AccessToken(token, home.getString(R.string.facebook_app_id), "10",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW, null, null);
        // LoginClient.Result, which the SDK keeps package-private, written as FacebookActivity parcels it
        Parcel result = Parcel.obtain();
        // The writes must follow the order in which the class reads its parcel. The class name
        // comes first so that readParcelable can find its creator.
        result.writeString("com.facebook.login.LoginClient$Result");
        result.writeString("SUCCESS");
        result.writeParcelable(accessToken, 0);
        result.writeString(null);
        result.writeString(null);
        // The request that FacebookActivity was started with is echoed back, so the result matches
        // the pending login.
        result.writeParcelable(started.intent.getParcelableExtra("request"), 0);
        result.writeInt(0);
        // The parcel is rewound to the start before it is read back as the result object.
        result.setDataPosition(0);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) result.readParcelable(FacebookActivity.class.getClassLoader()));
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private Accounts.Session awaitSignIn() {
        // A non-empty user id marks a completed sign-in.
        assertTrue("not signed in", AppRun.await(() -> !prefs.getUserId().isEmpty(), 20000));
        // Looking the session up by the stored access token proves that the app kept the token the
        // server issued.
        Accounts.Session session = server.accounts().sessionByAccessToken(prefs.getAccessToken());
        assertNotNull("no session for the stored access token", session);
        return session;
    }

    @Test
    public void googleSignInRegistersForPushAndKeepsTheProfileAndSessionCookie() throws Exception {
        // Before sign-in, the sign-in entries show and sign-out is hidden.
        assertTrue(drawer().findItem(R.id.nav_facebook_sign_in).isVisible());
        assertFalse(drawer().findItem(R.id.nav_sign_out).isVisible());

        googleAnswers(googleAccount("ravi@example.com", "Ravi", "Kumar"));
        // no token is stored: the login registers for push first, and the id reaches the app's service
        assertTrue("no registration", AppRun.await(() -> shadowOf(home).peekNextStartedService() != null, 20000));
        // Running the started service delivers the registration, and the returned intent carries
        // the id that must reach the server.
        Intent registration = AppRun.runStartedService(GcmIntentService.class);
        Accounts.Session session = awaitSignIn();
        assertEquals(session.user.id, prefs.getUserId());
        assertEquals("Ravi", prefs.getUserFirstName());
        assertEquals("Kumar", prefs.getUserLatName());
        assertEquals("ravi@example.com", prefs.getUserEmail());
        assertEquals("google", prefs.getProviderService());
        // After login the first tour is no longer free.
        assertFalse(prefs.isFirstTourFree());
        // the session cookie came last, after the XSRF one
        assertEquals(session.setCookie(), prefs.getCookie());
        // The device token sent with the login is the registration id from the push service.
        assertEquals(registration.getStringExtra("registration_id"), session.deviceToken);
        assertEquals(session.deviceToken, prefs.getDeviceToken());

        // A welcome dialog names the provider, and the drawer switches from the sign-in entries to
        // sign-out.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("with your Google account"));
        assertFalse(drawer().findItem(R.id.nav_google_sign_in).isVisible());
        assertTrue(drawer().findItem(R.id.nav_sign_out).isVisible());
    }

    @Test
    public void failedGoogleResultOnlyShowsTheFailureToast() {
        // A result that carries only a failure Status must stop at the toast. No user id is stored
        // and no user/login request is sent.
        googleAnswers(new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("Google SignIn Failed!", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getUserId());
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("user/login")));
    }

    @Test
    public void facebookSignInThenSignOutClearsTheSession() {
        // With a token already stored, no push registration runs, and the server's session
        // receives this token.
        prefs.setDeviceToken("stored-token");
        facebookAnswers("EAAfacebooktoken1");
        Accounts.Session session = awaitSignIn();
        assertEquals("facebook", prefs.getProviderService());
        assertEquals("stored-token", session.deviceToken);
        // A purchase is stored so the test can show that sign-out clears it.
        prefs.set_Tour_Purchased(1, 3);

        drawer().performIdentifierAction(R.id.nav_sign_out, 0);
        assertTrue("not signed out", AppRun.await(() -> prefs.getUserId().isEmpty(), 20000));
        // Signing out ends the server session and clears the cookie, the device token and the
        // purchases.
        assertNull(server.accounts().session(session.id));
        assertEquals("", prefs.getCookie());
        assertEquals("", prefs.getDeviceToken());
        assertFalse(prefs.isTourPurchased(1, 3));
        assertTrue(drawer().findItem(R.id.nav_facebook_sign_in).isVisible());
    }

    @Test
    public void signOutTheServerRefusesKeepsTheUser() {
        prefs.setDeviceToken("stored-token");
        facebookAnswers("EAAfacebooktoken2");
        Accounts.Session session = awaitSignIn();
        // The session is ended on the server first, so that the logout request is refused.
        server.accounts().end(session.id);

        drawer().performIdentifierAction(R.id.nav_sign_out, 0);
        // the app has the server's answer once its HTTP log shows the body
        assertTrue(AppRun.await(() -> ShadowLog.getLogsForTag("OkHttp").stream()
                .anyMatch(l -> l.msg.contains("no live session for this cookie")), 20000));
        // The condition is never true, so this always waits the full 200 ms before checking that
        // nothing was cleared.
        AppRun.await(() -> false, 200);
        assertEquals(session.user.id, prefs.getUserId());
        assertEquals(session.setCookie(), prefs.getCookie());
    }

    @Test
    public void purchasesFromTheLoginAreStoredByMonumentAndTour() {
        PurchaseInfoResponse bought = new PurchaseInfoResponse();
        bought.setMonumentId("1");
        bought.setTourId("3");
        // Monument "1" and tour "3" are stored as the pair (1, 3). The reversed pair stays unset,
        // which shows that the order is monument then tour.
        home.syncPurchases(Collections.singletonList(bought));
        assertTrue(prefs.isTourPurchased(1, 3));
        assertFalse(prefs.isTourPurchased(3, 1));
    }
}
