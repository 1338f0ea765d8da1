/*
 * A broadcast receiver that, when a user id is stored (anything but -1), loads that user's
 * reminders from the database and reschedules all of them. With no user it does nothing.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.database.ReminderAdapter;

import app.receivers.BaseBroadcastReceiver;

public class RebootReceiver extends BaseBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int userId = AppSettings.getUserId();
        if (userId != -1) {
            Log.d("FM", "♥ Retrieving reminders from the database");
            ReminderAdapter reminders = new ReminderAdapter(context, userId);
            reminders.rescheduleAll();
        }
    }
}
