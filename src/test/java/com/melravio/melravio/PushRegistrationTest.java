package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.service.GcmIntentService;
import com.melravio.melravio.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for work on other threads while the main looper stands still. */
    private static boolean meanwhile(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void startRegistersTheServiceStoresTheIdAndMessagesReachIt() throws Exception {
        Preferences prefs = new Preferences(app);

        Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue("no registration", AppRun.await(() -> shadowOf(app).peekNextStartedService() != null, 20000));
        // until the id arrives the splash asks again only after a wait, not over and over at once
        AppRun.await(() -> false, 1000);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        AppRun.pass(Duration.ofSeconds(5));
        assertTrue("no second registration", AppRun.await(() -> shadowOf(app).getAllStartedServices().size() == 2, 5000));
        // the registration id arrives at the app's service, whose onRegistered stores it
        String id = AppRun.runStartedService(GcmIntentService.class).getStringExtra("registration_id");
        assertTrue("id not stored", meanwhile(() -> id.equals(prefs.getDeviceToken())));
        // with the id stored the splash stops registering: drop what it sent before, and the one
        // pass that may still be under way
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }
        AppRun.await(() -> false, 1000);
        shadowOf(app).getNextStartedService();
        assertFalse(AppRun.await(() -> shadowOf(app).peekNextStartedService() != null, 1000));
        assertEquals(id, prefs.getDeviceToken());

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New tour"));
        AppRun.await(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        AppRun.runStartedService(GcmIntentService.class);
        assertTrue("message not handled", meanwhile(() -> ShadowLog.getLogsForTag("GCMIntentService").stream()
                .anyMatch(l -> l.msg.equals("Message is: New tour"))));
    }
}
