/*
 * Reaches the settings screen as a user does, from MainActivity's menu, and checks the shared
 * preferences and AlarmManager after each change. The power fields must store ints. The background
 * work checkbox and the interval list arm, re-arm and cancel GoalService's repeating alarm. The
 * background and sound settings stay disabled unless sign-in kept the password. After a boot, the
 * receiver arms the alarm only when background work is on.
 */
package com.example.nextgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The settings screen and the boot receiver: both arm GoalService's alarm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;
    private ActivityController<PrefsActivity> screen;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ScheduledAlarm alarm() {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Gives the next alarm AlarmManager would fire, or null when none is set.
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    private PreferenceFragment settings() throws Exception {
        StubServer.start();
        // Opening through MainActivity checks that action_settings starts PrefsActivity, and it
        // hands PrefsActivity the intent the app really sends.
        Activity main = Robolectric.buildActivity(MainActivity.class, StubServer.matchList()).setup().get();
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(PrefsActivity.class, opened).setup();
        return (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsStoreIntsAndArmTheAlarm() throws Exception {
        // IS_KEEP_PASS is set before the screen opens because it decides which settings are
        // enabled.
        prefs.edit().putBoolean(AuthorizationFragment.IS_KEEP_PASS, true).commit();
        PreferenceFragment settings = settings();
        CheckBoxPreference background =
                (CheckBoxPreference) settings.findPreference(PrefsFragment.PREF_KEY_ON_BACKGROUND_WORK);
        assertTrue(background.isEnabled());
        assertTrue(settings.findPreference(GoalService.PREF_SOUND_NOTIFICATION).isEnabled());

        for (String key : new String[] {GoalService.PREF_MIN_POWER, MainFragment.PREF_VALUES_SORT1,
                MainFragment.PREF_VALUES_SORT2, MainFragment.PREF_VALUES_SORT3}) {
            IntEditTextPreference power = (IntEditTextPreference) settings.findPreference(key);
            // "65" is stored as an int, and the empty text after it is ignored, so 65 remains.
            // getInt would throw ClassCastException if a String had been stored under the key.
            power.setText("65");
            power.setText("");
            assertEquals(65, prefs.getInt(key, 0));
        }

        background.setChecked(true);
        // The interval is in milliseconds: 5 minutes is 300000, the value in force before any
        // interval is chosen.
        assertEquals(5 * 60 * 1000, alarm().interval);
        assertEquals(GoalService.class.getName(),
                shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
        ((ListPreference) settings.findPreference(PrefsFragment.PREF_SELECTED_TIME_INTERVAL)).setValue("10");
        assertEquals(10 * 60 * 1000, alarm().interval);
        background.setChecked(false);
        // Unchecking cancels the alarm, and isServiceAlarmOn agrees.
        assertNull(alarm());
        assertFalse(GoalService.isServiceAlarmOn(RuntimeEnvironment.getApplication()));

        // Once the screen is gone, writing the key directly arms nothing: the alarm follows the
        // preference only through the open screen.
        screen.pause().stop().destroy();
        prefs.edit().putBoolean(PrefsFragment.PREF_KEY_ON_BACKGROUND_WORK, true).commit();
        assertNull(alarm());
    }

    @Test
    public void backgroundWorkAndSoundNeedAKeptPassword() throws Exception {
        PreferenceFragment settings = settings();
        assertFalse(settings.findPreference(PrefsFragment.PREF_KEY_ON_BACKGROUND_WORK).isEnabled());
        assertFalse(settings.findPreference(GoalService.PREF_SOUND_NOTIFICATION).isEnabled());
        // getInt falls back to 0 here, so 90 shows that opening the screen wrote the third
        // threshold's default.
        assertEquals(90, prefs.getInt(MainFragment.PREF_VALUES_SORT3, 0));
    }

    @Test
    public void bootArmsTheAlarmOnlyWhenBackgroundWorkIsOn() {
        prefs.edit().putBoolean(PrefsFragment.PREF_KEY_ON_BACKGROUND_WORK, true).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to the boot receiver declared in the manifest.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarm());

        prefs.edit().putBoolean(PrefsFragment.PREF_KEY_ON_BACKGROUND_WORK, false).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm armed by the first boot is gone after the second, so with background work off
        // the receiver also cancels it.
        assertNull(alarm());
    }
}
