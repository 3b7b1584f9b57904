/*
 * Robolectric tests of the app's Branch link handling against the stub server's link store. One
 * test creates a link carrying campaign keys, starts SplashScreen with it as a VIEW intent, and
 * looks in the FlurryAgent log for the branchio event holding every key. The other test triggers
 * the drawer's Share item and resolves the link at the end of the shared text back to its keys.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;

import com.melravio.melravio.ui.HomeScreen;
import com.melravio.melravio.ui.SplashScreen;
import com.melravio.server.Json;
import com.melravio.server.StubServer;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** Branch links: attribution of a start from a link, and the link the drawer's Share sends. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /**
     * Initialised per test, as JUnit builds a new instance for each test method, and used to both
     * create and resolve links.
     */
    private final StubServer server = StubServer.start();

    @Test
    public void startFromALinkLogsTheBranchioEventWithTheLinksKeys() {
        Map<String, Object> keys = Json.obj("key1", "gardens", "key2", "sunset", "~campaign", "winter",
                "~channel", "email", "~feature", "invite");
        // The keys stay on the stub server; the returned URL is all the app receives.
        String link = server.links().create(keys);

        Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Polls Robolectric's captured log for up to 20 s for a FlurryAgent line that starts with
        // the branchio event prefix.
        assertTrue("no branchio event", AppRun.await(() -> ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.startsWith("logEvent: branchio ")), 20000));
        String event = ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(l -> l.msg.startsWith("logEvent: branchio ")).findFirst().get().msg;
        for (Map.Entry<String, Object> key : keys.entrySet()) {
            // Each key must appear as key=value in the event text, for example key1=gardens, and
            // the whole event is the failure message.
            assertTrue(event, event.contains(key.getKey() + "=" + key.getValue()));
        }
    }

    @Test
    public void shareOpensTheChooserWithTheMessageAndANewLink() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_share, 0);
        // peekNextStartedActivity leaves the intent queued, so the wait does not consume it before
        // it is read below.
        assertTrue("no chooser", AppRun.await(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Hey! I tried out MelraVio - it's an audio visual guide"));
        // The link is the text after the last line break; with no line break, lastIndexOf gives -1
        // and the whole text would be resolved.
        Map<String, Object> link = server.links().resolve(text.substring(text.lastIndexOf('\n') + 1));
        // A null map means the stub server holds no link under that URL.
        assertNotNull(text, link);
        assertEquals("sharing", link.get("~feature"));
        assertEquals("item/demo_user", link.get("$canonical_identifier"));
    }
}
