/*
 * On any broadcast it receives, turns the GoalService alarm on or off to match the stored
 * background-work preference, which defaults to off.
 */
package com.example.nextgoal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PrefsFragment.PREF_KEY_ON_BACKGROUND_WORK, false);
		GoalService.setServiceAlarm(context, isOn);
	}

}
