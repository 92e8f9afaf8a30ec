/*
 * Base fragment that, from onResume to onPause, registers a receiver for
 * GoalService.ACTION_SHOW_NOTIFICATION and sets its result code to RESULT_CANCELED.
 */
package com.example.nextgoal;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class VisibleFragment extends Fragment {

	private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Suppress the notification while this fragment is visible
			setResultCode(Activity.RESULT_CANCELED);
		}
		
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(GoalService.ACTION_SHOW_NOTIFICATION);
		// Only broadcasts from senders holding GoalService.PERM_PRIVATE reach this receiver, and
		// setting a result code has an effect only in ordered broadcasts.
		getActivity().registerReceiver(mOnShowNotification, filter, GoalService.PERM_PRIVATE, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration in onResume; the two calls must stay paired.
		getActivity().unregisterReceiver(mOnShowNotification);
	}
}
