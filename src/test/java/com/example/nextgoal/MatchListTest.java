/*
 * Checks MainActivity's match list against the stub scores server. The @Before step writes a
 * five-match feed and opens the list with the stub's login pair, so each test begins on a fetched
 * list. The open method treats the hidden progress bar as the sign that the first fetch is done.
 * Rows are read straight from the RecyclerView's children. The saved method reads back what
 * pausing the activity wrote to nextgoal.json. The filter tests reopen the list to show that the
 * Betfair and quick power filters outlive the activity.
 */
package com.example.nextgoal;

import static com.example.nextgoal.StubServer.match;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Utils.RecordJSONSerializer;
import com.example.model.Record;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MatchListTest {
    private ActivityController<MainActivity> controller;
    private RecyclerView list;

    @Before
    public void openList() throws Exception {
        StubServer.start();
        // Powers 95, 85 and 72 fall into different color bands, 40 falls in none, and "U/N" is not
        // a number; only rows 2 and 5 have BETFAIR "out".
        StubServer.feed(match("1", "1:0", "95", "in", "England. Premier League"),
                match("2", "0:0", "85", "out", "South Korea. K League 1"),
                match("3", "0:1", "72", "in", "Czech Rep. First League"),
                match("4", "0:0", "40", "in", "Saudi Arabia. Pro League"),
                match("5", "2:2", "U/N", "out", "El Salvador. Primera Division"));
        open(StubServer.matchList());
    }

    /** Opens the match list as sign-in does and waits for its first fetch. */
    private void open(Intent intent) throws Exception {
        // setup runs create, start and resume, so the fragment's first fetch is already under way
        // when the wait begins.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        View progress = controller.get().findViewById(R.id.recyclerProgressBar);
        StubServer.waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        list = controller.get().findViewById(R.id.my_recycler_view);
    }

    private Menu menu() {
        return shadowOf(controller.get()).getOptionsMenu();
    }

    private String shownHomes() {
        // Advances the paused main looper by 100 ms and runs what falls due, so list changes
        // posted with a delay are laid out before the children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StringBuilder homes = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            homes.append(text(list.getChildAt(i), R.id.home_team)).append(' ');
        }
        return homes.toString().trim();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void assertRow(int position, String power, int flag, int background) {
        View row = list.getChildAt(position);
        assertEquals(power, text(row, R.id.power));
        ImageView image = row.findViewById(R.id.flag);
        // getCreatedFromResId gives the drawable resource the image was loaded from, so the flag
        // is compared by resource id.
        assertEquals(flag, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The color resource is resolved to a color int so it can be compared with the
        // ColorDrawable set as the row background.
        assertEquals(row.getContext().getColor(background), ((ColorDrawable) row.getBackground()).getColor());
    }

    private String saved() throws Exception {
        StringBuilder saved = new StringBuilder();
        // Reads the file the app saves to, so this shows what the fragment wrote on pause, each
        // record as "id=score".
        for (Record r : new RecordJSONSerializer(controller.get(), "nextgoal.json").loadNotifRecords()) {
            saved.append(r.getId()).append('=').append(r.getScore()).append(' ');
        }
        return saved.toString().trim();
    }

    @Test
    public void listShowsEveryMatchRefetchesAndIsSavedOnPause() throws Exception {
        // match() sets MINUTA to "5" plus the id, so row 0 shows minute "51".
        assertEquals("Home1 Home2 Home3 Home4 Home5", shownHomes());
        View first = list.getChildAt(0);
        assertEquals("51", text(first, R.id.match_time));
        assertEquals("Away1", text(first, R.id.away_team));
        assertEquals("1:0", text(first, R.id.score));
        assertEquals("HT 0:0", text(first, R.id.halftime));
        // Power 95 gives the power90 background, 85 gives power80 and 72 gives power70, while 40
        // and "U/N" keep the default background. England's league expects R.drawable.none, and the
        // other leagues get their country's flag.
        assertRow(0, "95%", R.drawable.none, R.color.power90);
        assertRow(1, "85%", R.drawable.south_korea, R.color.power80);
        assertRow(2, "72%", R.drawable.czech_rep, R.color.power70);
        assertRow(3, "40%", R.drawable.saudi_arabia, R.color.background_floating_material_light);
        assertRow(4, "U/N", R.drawable.salvador, R.color.background_floating_material_light);

        StubServer.feed(match("1", "2:0", "95", "in", "England. Premier League"),
                match("6", "0:0", "60", "out", "Hong Kong. Premier League"));
        MainFragment fragment = (MainFragment) controller.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        // FetchThread is an inner class, so it is created on the fragment instance. Waiting for
        // two items shows that the list is replaced rather than merged.
        fragment.new FetchThread().execute();
        StubServer.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Home1 Home6", shownHomes());

        controller.pause();
        // Saves the second fetch: match 1 now at 2:0, plus the new match 6.
        assertEquals("1=2:0 6=0:0", saved());
    }

    @Test
    public void rejectedPairShowsAnEmptyList() throws Exception {
        // The stub answers "#" to an unknown pair, and the list ends up empty.
        open(StubServer.matchList().putExtra("com.nextgoal.password", "wrong"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void onlyBetfairKeepsInRowsAndIsRemembered() throws Exception {
        // Only BETFAIR "in" rows stay (1, 3 and 4), and the saved rows follow the same filter.
        menu().performIdentifierAction(R.id.only_betfair, 0);
        assertEquals("Home1 Home3 Home4", shownHomes());
        controller.pause();
        assertEquals("1=1:0 3=0:1 4=0:0", saved());

        // A fresh activity reads the stored filter, so its menu item starts checked and the list
        // is already filtered. A second click turns the filter off.
        open(StubServer.matchList());
        assertTrue(menu().findItem(R.id.only_betfair).isChecked());
        assertEquals("Home1 Home3 Home4", shownHomes());
        menu().performIdentifierAction(R.id.only_betfair, 0);
        assertEquals("Home1 Home2 Home3 Home4 Home5", shownHomes());
    }

    @Test
    public void quickFilterShowsPowersFromItsThresholdAndIsRemembered() throws Exception {
        // The quick filter titles are built from the three threshold preferences when the menu is
        // created, so the menu is invalidated and the looper idled to rebuild it with 85.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putInt(MainFragment.PREF_VALUES_SORT2, 85).commit();
        controller.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        String title = controller.get().getString(R.string.quick_sort_title);
        assertEquals(String.format(title, "50"), menu().findItem(R.id.sort_1).getTitle());
        assertEquals(String.format(title, "85"), menu().findItem(R.id.sort_2).getTitle());
        assertEquals(String.format(title, "90"), menu().findItem(R.id.sort_3).getTitle());

        // Threshold 85 is inclusive: powers 95 and 85 remain, so rows 1 and 2 are shown.
        menu().performIdentifierAction(R.id.sort_2, 0);
        assertEquals("Home1 Home2", shownHomes());
        controller.pause();
        // The quick filter does not narrow what is saved: rows 3 and 4 stay. Row 5, with power
        // "U/N", is left out.
        assertEquals("1=1:0 2=0:0 3=0:1 4=0:0", saved());

        open(StubServer.matchList());
        assertTrue(menu().findItem(R.id.sort_2).isChecked());
        assertEquals("Home1 Home2", shownHomes());
        // R.id.sort clears the quick filter and shows all five rows again.
        menu().performIdentifierAction(R.id.sort, 0);
        assertEquals("Home1 Home2 Home3 Home4 Home5", shownHomes());
    }
}
