/*
 * Robolectric tests of the home screen's monument list. Position 0 of the outer list rv_main opens
 * the selected monument's tours. Later rows hold nested lists whose items bring up a store dialog
 * with OK and Later buttons. Each test starts from a fully set-up HomeScreen. The last test
 * removes the main monument from the catalogue and rebuilds the screen to check that the remaining
 * rows still show.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.ui.HomeScreen;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.tajmahal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private HomeScreen home;

    @Before
    public void openHome() {
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    /**
     * Measures with unspecified specs and lays the list out at 480 by 800 so that it binds view
     * holders for the visible positions. findViewHolderForAdapterPosition returns null for a
     * position that was not laid out, and this helper would then throw NullPointerException.
     */
    private RecyclerView row(int position) {
        RecyclerView main = (RecyclerView) home.findViewById(R.id.rv_main);
        main.measure(0, 0);
        main.layout(0, 0, 480, 800);
        // Each outer row holds its own nested list, rv_sec, whose items the tests click.
        return (RecyclerView) main.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rv_sec);
    }

    @Test
    public void mainMonumentOpensItsTours() {
        RecyclerView main = (RecyclerView) home.findViewById(R.id.rv_main);
        main.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click stores the chosen monument in MyApp's static state, so its code can be read
        // back here.
        assertEquals("TJMHL", MyApp.get_cur_selected_monument().getCode());
        ToursActivity tours = AppRun.follow(home, ToursActivity.class);
        assertTrue(tours.findViewById(R.id.tv_history).isShown());
    }

    @Test
    public void otherMonumentOffersTheStoreAndOkOpensIt() {
        RecyclerView agra = row(1);
        agra.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok_button).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names com.melravio.melravio, not com.melravio.tajmahal, which the
        // drawer's Rate item sends.
        assertEquals("market://details?id=com.melravio.melravio", store.getDataString());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void laterClosesTheStoreDialog() {
        row(2).findViewHolderForAdapterPosition(1).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.later_button).performClick();
        assertTrue(!dialog.isShowing());
        // Later starts nothing, so the shadow's queue of started activities stays empty.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withoutTheMainMonumentHomeStillListsTheOthers() {
        // Flags 0 is OPEN_READWRITE, which the delete below needs.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath(MyApp.getGlobal_db_name()).getPath(), null, 0);
        db.delete("monuments", "monumentcode = ?", new String[] {"TJMHL"});
        db.close();
        // A new HomeScreen is built so that the list is read again from the changed table.
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertTrue(StartApp.homeRows(home).contains("AGRA, India: AGRA FORT"));
        ((RecyclerView) home.findViewById(R.id.rv_main)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // With TJMHL gone, position 0 holds another row, and a click there starts no activity.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
