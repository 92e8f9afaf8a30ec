/*
 * Settings screen built from R.xml.preferences that keeps the GoalService alarm in line with the
 * stored preferences. It registers itself as a shared-preference listener in onCreate and
 * unregisters in onDestroy. The background-work and notification-sound options are disabled unless
 * AuthorizationFragment.IS_KEEP_PASS is stored as true.
 */
package com.example.nextgoal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	
	public static final String PREF_SELECTED_TIME_INTERVAL = "selected_time_interval";
	public static final String PREF_KEY_ON_BACKGROUND_WORK = "on_background_work";
	private Preference mBackgroundWork;
	private Preference mNotifSound;
	private boolean mIsKeepPass;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Must be paired with the unregister call in onDestroy, or the listener would remain
		// registered after the fragment is gone.
		prefs.registerOnSharedPreferenceChangeListener(this);
		mIsKeepPass = prefs.getBoolean(AuthorizationFragment.IS_KEEP_PASS, false);
		mBackgroundWork = findPreference(PREF_KEY_ON_BACKGROUND_WORK);
		mNotifSound = findPreference(GoalService.PREF_SOUND_NOTIFICATION);
		if (mIsKeepPass == false) {
			mBackgroundWork.setEnabled(false);
			mNotifSound.setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		switch (key){
		case PREF_KEY_ON_BACKGROUND_WORK:
			Boolean checkbox = prefs.getBoolean(key, false);
			// Calls setServiceAlarm only when the stored choice differs from the alarm's current
			// state, so saving the same value again leaves a running alarm untouched.
			if (checkbox == true) {
				if (GoalService.isServiceAlarmOn(getActivity()) == false) {
					GoalService.setServiceAlarm(getActivity(), true);
				}
			} else if (GoalService.isServiceAlarmOn(getActivity()) == true) {
				GoalService.setServiceAlarm(getActivity(), false);
			}
			break;
		case PREF_SELECTED_TIME_INTERVAL:
			// Restart the alarm so the new interval takes effect
			if (GoalService.isServiceAlarmOn(getActivity()) == true) {
				// Turning the alarm off and then on again lets setServiceAlarm apply the new
				// interval.
				GoalService.setServiceAlarm(getActivity(), false);
				GoalService.setServiceAlarm(getActivity(), true);
			}
			break;
		}
	}
	
	
}
