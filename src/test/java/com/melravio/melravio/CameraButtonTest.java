/*
 * Robolectric tests of the floating camera button. On the read-card screen, a click without the
 * permission only requests CAMERA. A denial then shows a toast, a grant starts image capture, and
 * once the app holds the permission a click starts the camera directly. On the site screens, a
 * click requests at once with no dialog, unless the system says to show a rationale. In that case
 * an alert comes first and the request is made only from its OK button.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.melravio.melravio.ui.ReadCardActivity;
import com.melravio.melravio.ui.SitesActivity;
import com.melravio.melravio.ui.SitesListActivity;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera button of the read, site list, sites and listen screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraButtonTest {

    /**
     * This is the expected requested-permissions array, and it is also passed back with the grant
     * results, which pair with it index by index.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** Whether the screen has started the camera since last asked (other intents passed over). */
    private static boolean tookPicture(ReadCardActivity read) {
        boolean took = false;
        // getNextStartedActivity removes each intent it returns, so every call of tookPicture sees
        // only what was started since the previous call. For example, a capture followed by two
        // calls gives true, then false.
        for (Intent sent; (sent = shadowOf(read).getNextStartedActivity()) != null; ) {
            took |= MediaStore.ACTION_IMAGE_CAPTURE.equals(sent.getAction());
        }
        return took;
    }

    @Test
    public void withPermissionItTakesAPictureWithoutItAsksAndHandlesTheAnswer() {
        ReadCardActivity read = RatingReminderTest.openReadCard();
        // The test app has not been granted the camera permission yet, so this click can only lead
        // to a request.
        read.findViewById(R.id.fab).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(read).getLastRequestedPermission();
        assertArrayEquals(CAMERA, asked.requestedPermissions);
        assertFalse(tookPicture(read));

        read.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You did not allow camera usage :(", ShadowToast.getTextOfLatestToast());
        assertFalse(tookPicture(read));
        // The same request code, now granted, must start the capture from the result handler
        // alone, with no further click.
        read.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(tookPicture(read));

        // With the permission held at app level, the next click passes the permission check and
        // opens the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        read.findViewById(R.id.fab).performClick();
        assertTrue(tookPicture(read));
    }

    @Test
    public void siteScreensAskAtOnceAndExplainOnlyWhenTheSystemSaysTo() {
        SitesListActivity list = TourRun.startGardens(TourRun.openFetched());
        // The dialog count is taken before the click, so any dialog the click shows would change
        // it.
        int dialogs = ShadowDialog.getShownDialogs().size();
        list.findViewById(R.id.fab).performClick();
        assertArrayEquals(CAMERA, shadowOf(list).getLastRequestedPermission().requestedPermissions);
        assertEquals("explained over the system's prompt", dialogs, ShadowDialog.getShownDialogs().size());

        // after a denial the system says to explain the need first; the dialog's OK then asks
        SitesActivity sites = TourRun.site(list, 2);
        shadowOf(sites.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        sites.findViewById(R.id.fab).performClick();
        // Null means this screen has made no permission request yet; the click only showed the
        // explaining alert.
        assertEquals(null, shadowOf(sites).getLastRequestedPermission());
        assertEquals("You need to allow camera usage", shadowOf(TourRun.alert()).getMessage());
        // Pressing the alert's positive button is what must trigger the permission request checked
        // next.
        TourRun.press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(CAMERA, shadowOf(sites).getLastRequestedPermission().requestedPermissions);
    }
}
