/*
 * Turns two alarm broadcasts into a status-bar notification, but only while a cached boolean
 * stored under OrderDetail's class name is false; after notifying, that alarm is cancelled. The
 * ORDER action also reads the flag. The notification is first assembled in the legacy constructor
 * form, with lights, sound and vibrate defaults, and then rebuilt through Notification.Builder
 * with the app name as title and a tap action that opens KuaixiuActivity.
 */
package com.meldarix.kuaixiu.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.galletor.kuaixiu.R;

import com.meldarix.kuaixiu.activity.KuaixiuActivity;
import com.meldarix.kuaixiu.activity.OrderDetail;
import com.litesuits.common.cache.XmlCache;
import com.litesuits.common.utils.AlarmUtil;

public class KuaixiuReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.meldarix.kuaixiu.ACTION.ORDER")) {
            XmlCache.getInstance().getBoolean(OrderDetail.class.getName());
        } else if (action.equals("com.meldarix.kuaixiu.ACTION.ALARM_A")) {
            // only notify when the order detail screen is not showing
            boolean isActivityShowing = XmlCache.getInstance().getBoolean(OrderDetail.class.getName());
            if (!isActivityShowing) {
                notifyApplicationMessage(context, "notify alarm a");
                // The alarm is cancelled only after a notification was posted. While the flag is
                // true, this branch leaves the alarm untouched.
                AlarmUtil.cancel(context, null, "com.meldarix.kuaixiu.ACTION.ALARM_A");
            }
        } else if (action.equals("com.meldarix.kuaixiu.ACTION.ALARM_B")) {
            boolean isActivityShowing = XmlCache.getInstance().getBoolean(OrderDetail.class.getName());
            if (!isActivityShowing) {
                notifyApplicationMessage(context, "notify alarm b");
                AlarmUtil.cancel(context, null, "com.meldarix.kuaixiu.ACTION.ALARM_B");
            }
        }
    }

    private void notifyApplicationMessage(Context context, String message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, message, when);
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        // Both settings count as on when they have never been stored, so a fresh install gets
        // sound and vibration.
        boolean sound = XmlCache.getInstance().getBoolean("com.meldarix.kuaixiu.Pref.SETTING_SOUND", true);
        boolean vibrate = XmlCache.getInstance().getBoolean("com.meldarix.kuaixiu.Pref.SETTING_VIBRATE", true);
        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        Intent intent = new Intent(context, KuaixiuActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        CharSequence contentTitle = context.getString(R.string.app_name);
        notification = latestEventInfo(context, notification, contentTitle, message, contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means a later alarm replaces the earlier notification rather than adding a
        // second one.
        notificationManager.notify(R.id.notification_extra, notification);
    }

    /**
     * Copies the icon, ticker and time from the legacy object, which the Builder would not
     * otherwise carry over.
     */
    private Notification latestEventInfo(Context context, Notification old, CharSequence title, CharSequence text, PendingIntent intent) {
        Notification notification = new Notification.Builder(context).setSmallIcon(old.icon).setTicker(old.tickerText)
                .setWhen(old.when).setContentTitle(title).setContentText(text).setContentIntent(intent).build();
        // Builder output lacks the chosen defaults, so they are assigned here; flags are ORed to
        // keep the Builder's own flags.
        notification.defaults = old.defaults;
        notification.flags |= old.flags;
        return notification;
    }
}
