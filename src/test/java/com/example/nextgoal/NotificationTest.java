/*
 * Runs GoalService as its alarm would, but calls onHandleIntent directly. It then idles the main
 * looper so the ordered broadcast reaches NotificationReceiver. Setup stores the stub's pair as
 * sign-in keeps it, a minimum power of 70 and sound on, and writes a five-match feed. Each run
 * returns what was posted and then cancels it. This way the next run is judged alone, and only
 * rows that are new since the previous run should appear.
 */
package com.example.nextgoal;

import static com.example.nextgoal.StubServer.match;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** GoalService, as the alarm starts it, with the pair that sign-in kept. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // A real device answers true since API 14; Robolectric answers false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
        // A minimum of 70 lets 95, 85 and 72 through; 40 is below it, and "U/N" is not a number.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AuthorizationFragment.PREF_LOGIN, StubServer.LOGIN)
                .putString(AuthorizationFragment.PREF_PASSWORD, StubServer.PASSWORD)
                .putInt(GoalService.PREF_MIN_POWER, 70)
                .putBoolean(GoalService.PREF_SOUND_NOTIFICATION, true).commit();
        // Match 5 is "in" here, so the Betfair test shows that a "U/N" row stays out even when it
        // passes that filter.
        StubServer.feed(match("1", "1:0", "95", "in", "England. Premier League"),
                match("2", "0:0", "85", "out", "South Korea. K League 1"),
                match("3", "0:1", "72", "in", "Czech Rep. First League"),
                match("4", "0:0", "40", "in", "Saudi Arabia. Pro League"),
                match("5", "2:2", "U/N", "in", "El Salvador. Primera Division"));
        notifications = app.getSystemService(NotificationManager.class);
        // Robolectric registers manifest receivers without their priority: give them the manifest's.
        int declared = app.getPackageManager().queryBroadcastReceivers(
                new Intent(GoalService.ACTION_SHOW_NOTIFICATION), 0).get(0).priority;
        // The negative priority makes the manifest receiver run after receivers registered at the
        // default 0. That order is what lets an on-screen fragment cancel the broadcast before
        // anything is posted.
        assertTrue(declared < 0);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver() instanceof NotificationReceiver) {
                receiver.getIntentFilter().setPriority(declared);
            }
        }
    }

    /** Runs the service once and returns what it posted, clearing it for the next run. */
    private Notification[] runService() {
        Robolectric.setupService(GoalService.class).onHandleIntent(new Intent(app, GoalService.class));
        // Delivers the ordered broadcast that the service sent, which waits on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Notification[] posted = shadowOf(notifications).getAllNotifications().toArray(new Notification[0]);
        notifications.cancelAll();
        return posted;
    }

    private static CharSequence[] lines(Notification n) {
        return n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void newRowsAreNotifiedOnceAndOpenTheMatchList() throws Exception {
        Notification[] posted = runService();
        assertEquals(1, posted.length);
        Notification n = posted[0];
        // Three rows pass, so the big title is the count followed by the string, and each line
        // reads "home : away - power".
        assertEquals("3" + app.getString(R.string.new_events_foreground_title),
                n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertArrayEquals(new CharSequence[] {"Home1 : Away1 - 95", "Home2 : Away2 - 85",
                "Home3 : Away3 - 72"}, lines(n));
        // PREF_SOUND_NOTIFICATION is on, so the default sound flag is set.
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
        // A tap opens the match list with the stored pair as extras, as sign-in would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(StubServer.LOGIN, tap.getStringExtra("com.nextgoal.login"));
        assertEquals(StubServer.PASSWORD, tap.getStringExtra("com.nextgoal.password"));

        // The same feed again holds nothing new, so nothing is posted.
        assertEquals(0, runService().length);

        // Match 1's score goes from 1:0 to 2:0 while match 2 is unchanged, so only match 1 counts
        // as new. With one row, the notification uses the single title and text in place of lines.
        StubServer.feed(match("1", "2:0", "95", "in", "England. Premier League"),
                match("2", "0:0", "85", "out", "South Korea. K League 1"));
        posted = runService();
        assertEquals(1, posted.length);
        assertEquals(app.getString(R.string.new_event_title),
                posted[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Home1 : Away1 - 95",
                posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsPostedWhileTheMatchListIsOnScreen() throws Exception {
        // The resumed match list's fragment cancels the ordered broadcast, so NotificationReceiver
        // sees a result other than RESULT_OK and posts nothing.
        Robolectric.buildActivity(MainActivity.class, StubServer.matchList()).setup();
        assertEquals(0, runService().length);
    }

    @Test
    public void onlyBetfairRowsAtOrAboveTheMinimumAreNotifiedWhenThatFilterIsOn() throws Exception {
        // With the Betfair filter, match 2 is out for BETFAIR "out", match 4 for power 40 and
        // match 5 for "U/N", which leaves 1 and 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GoalService.PREF_ONLY_BETFAIR_CHECK, true).commit();
        Notification[] posted = runService();
        assertArrayEquals(new CharSequence[] {"Home1 : Away1 - 95", "Home3 : Away3 - 72"},
                lines(posted[0]));
    }
}
