package com.melravio.melravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.melravio.melravio.ui.ReadCardActivity;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The camera button; the site list, sites and listen screens run the same code as the read screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraButtonTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** Whether the screen has started the camera since last asked (other intents passed over). */
    private static boolean tookPicture(ReadCardActivity read) {
        boolean took = false;
        for (Intent sent; (sent = shadowOf(read).getNextStartedActivity()) != null; ) {
            took |= MediaStore.ACTION_IMAGE_CAPTURE.equals(sent.getAction());
        }
        return took;
    }

    @Test
    public void withPermissionItTakesAPictureWithoutItAsksAndHandlesTheAnswer() {
        ReadCardActivity read = RatingReminderTest.openReadCard();
        read.findViewById(R.id.fab).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(read).getLastRequestedPermission();
        assertArrayEquals(CAMERA, asked.requestedPermissions);
        assertFalse(tookPicture(read));

        read.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You did not allow camera usage :(", ShadowToast.getTextOfLatestToast());
        assertFalse(tookPicture(read));
        read.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(tookPicture(read));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        read.findViewById(R.id.fab).performClick();
        assertTrue(tookPicture(read));
    }
}
