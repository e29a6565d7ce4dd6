/*
 * Rebuilds the broadcast PendingIntent an alarm was set with and asks AlarmManager to cancel it.
 */
package com.litesuits.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms that send a broadcast.
 */
public class AlarmUtil {

    /**
     * Cancels the alarm that broadcasts the action, to the receiver class when one is given.
     */
    public static void cancel(Context context, Class<?> receiver, String action) {
        Intent intent = receiver == null ? new Intent() : new Intent(context, receiver);
        intent.setAction(action);
        // Cancelling matches an equal intent: same action and component, with request code 0.
        // Extras are not compared, so an alarm set with other extras still matches.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
