/*
 * Tests the rating prompt on the read-card screen. The screen is opened for a two-card site, and
 * the arrow buttons flip between the cards so that each flip raises a read counter kept in
 * Preferences. The 25th change shows the prompt. "Remind later" sets an alarm at 19:00, and its
 * notification opens the home screen's own prompt. "No thanks" stops both the prompt and the
 * counting, and when offline a reminder is set in place of the dialog. Robolectric's shown-dialog
 * list and its alarm and notification shadows are the shared state the helpers read.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.melravio.melravio.data.Cards;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.data.Tour_M;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.melravio.ui.ReadCardActivity;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.tajmahal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatingReminderTest {

    /**
     * The read screen of the Highlights tour's first site (two cards), opened with the extras the
     * sites screen's card row sends, once the tours screen has fetched the monument DB.
     */
    static ReadCardActivity openReadCard() {
        ToursActivity tours = TourRun.openFetched();
        Tour_M tour = DBManager.getInstance().getTourById(5);
        // These are the sites of the tour, in the order that getTour_sites gives. The first one is
        // the site the screen opens on.
        ArrayList<Site> sites = DBManager.getInstance().getAllSitesOfAMonument(tour.getTour_sites(), true);
        ArrayList<Cards> cards = new ArrayList<>();
        for (Cards card : DBManager.getInstance().getAllCardsOfASite(tour.getTour_Cards())) {
            // Keeps only the cards whose site id matches the first site, so the pager holds just
            // that site's cards.
            if (card.getSiteId().equals(sites.get(0).getSiteId())) {
                cards.add(card);
            }
        }
        // All the positions are 0, so the pager starts on the first card, and cardsOrder carries
        // the tour's full card list.
        Intent read = new Intent(tours, ReadCardActivity.class).putExtra("selectedCardPosition", 0)
                .putExtra("selectedTourPosition", 0).putExtra("from_map", false).putExtra("show_map", true)
                .putExtra("selectedSitePosition", 0).putExtra("cardsOrder", tour.getTour_Cards())
                .putExtra("cards", cards).putExtra("sites", sites);
        return Robolectric.buildActivity(ReadCardActivity.class, read).setup().get();
    }

    /** One card change with the arrows, back and forth between the site's two cards. */
    private static void changeCard(ReadCardActivity read) {
        // On item 0 this presses next, and otherwise it presses previous. With two cards the pager
        // goes 0, 1, 0, and each call makes exactly one change.
        boolean first = ((ViewPager) read.findViewById(R.id.cardPager)).getCurrentItem() == 0;
        read.findViewById(first ? R.id.next_imageView2 : R.id.previous_imageView1).performClick();
    }

    /** The rating prompts shown so far (other screens' dialogs left out). */
    private static List<AlertDialog> asked() {
        List<AlertDialog> asked = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            // Dialogs without the standard message view give null and are skipped. Only those
            // whose text equals liked_captivatout_msg count as rating prompts.
            if (message != null && message.getText().toString().equals(
                    dialog.getContext().getString(R.string.liked_captivatout_msg))) {
                asked.add((AlertDialog) dialog);
            }
        }
        return asked;
    }

    private static AlertDialog ratingDialog() {
        List<AlertDialog> asked = asked();
        // This takes the latest prompt. If none has been shown, get(-1) throws
        // IndexOutOfBoundsException and the test fails there.
        AlertDialog dialog = asked.get(asked.size() - 1);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper, so the state the button sets is in place
        // before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void twentyFifthCardChangeAsksAndRemindLaterNotifiesAtSevenToOpenHomesRateDialog() throws Exception {
        ReadCardActivity read = openReadCard();
        // Twenty-four changes must stay silent, so the prompt is tied to exactly the 25th change.
        for (int i = 0; i < 24; i++) {
            changeCard(read);
        }
        assertEquals("asked before the 25th card change", 0, asked().size());
        changeCard(read);
        // The neutral button is "remind later". It should schedule the alarm that is read below.
        press(ratingDialog(), AlertDialog.BUTTON_NEUTRAL);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms(read).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The hour is read in the default time zone of Calendar, so the alarm must fall at 19:00
        // local time.
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The alarm is fired by hand through its PendingIntent, and idling the looper delivers it
        // so the notification gets posted.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = (NotificationManager) read.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The intent saved in the notification's PendingIntent is the one a tap would send, so it
        // must name HomeScreen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeScreen.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(HomeScreen.class, open).setup();
        // The prompt that HomeScreen shows is declined here. Its negative button must turn off
        // should_Req_ForRating just as the read screen's does.
        press(ratingDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(new Preferences(read).should_Req_ForRating());
    }

    @Test
    public void noThanksStopsTheAskingAndTheCounting() {
        ReadCardActivity read = openReadCard();
        Preferences prefs = new Preferences(read);
        for (int i = 0; i < 24; i++) {
            // The counter is preset to 24 so that a single card change brings it to 25.
            prefs.increaseCountOfReadMore();
        }
        changeCard(read);
        press(ratingDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.should_Req_ForRating());
        changeCard(read);
        changeCard(read);
        // The count stays at 25 after two more changes, which shows that declining also stops the
        // counting.
        assertEquals(25, prefs.getCountOfReadMore());
        assertEquals(1, asked().size());
        assertEquals(null, alarms(read).getNextScheduledAlarm());
    }

    @Test
    public void offlineTheReminderIsSetInsteadOfTheDialog() {
        ReadCardActivity read = openReadCard();
        Preferences prefs = new Preferences(read);
        for (int i = 0; i < 24; i++) {
            prefs.increaseCountOfReadMore();
        }
        // With no active network the app counts as offline.
        shadowOf((ConnectivityManager) read.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        changeCard(read);
        assertEquals(0, asked().size());
        assertTrue(prefs.is_Reminder_Set_ForRating());
        PendingIntent reminder = alarms(read).getNextScheduledAlarm().operation;
        // The reminder's intent carries rateApp set to "rate". This is what marks it as a rating
        // reminder.
        assertEquals("rate", shadowOf(reminder).getSavedIntent().getStringExtra("rateApp"));
        changeCard(read);
        // Once the reminder is set, a further change leaves the count at 25.
        assertEquals(25, prefs.getCountOfReadMore());
    }
}
