/*
 * Posts the notification from the broadcast's NOTIFICATION extra, using REQUEST_CODE as its id, so
 * a later post with the same code replaces the one shown.
 */
package com.example.nextgoal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last receiver of GoalService's ordered broadcast: posts the notification unless a visible
 * fragment has cancelled it.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() != Activity.RESULT_OK) return;
        // A missing REQUEST_CODE posts under id 0.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(requestCode, notification);
    }
}
