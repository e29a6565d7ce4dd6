/*
 * Handles two JPush broadcasts in onReceive. A registration id is stored through PushMessage and
 * registered through JPushViewModel. A received message is parsed, then stored through
 * PushMessage.save, which decides whether it is new. Only then does it raise a system notification
 * and the app's own broadcasts, which send restricts to this package.
 */
package com.meldarix.kuaixiu.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.galletor.kuaixiu.R;
import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.meldarix.kuaixiu.activity.NotificationActivity;
import com.meldarix.kuaixiu.model.JPushViewModel;

/**
 * Takes JPush's broadcasts. A registration id is kept and sent to the backend. A custom message
 * carries a PushMessage as JSON in EXTRA_MESSAGE: it is stored, and when it is new a
 * notification opening NotificationActivity is shown and "jpush.message" is broadcast; a new
 * order message is also broadcast as ACTION_ORDER with the PushMessage under its class name.
 */
public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "jpush.message";
    public static final String ACTION_ORDER = "com.meldarix.kuaixiu.ACTION.ORDER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // No listener is passed, so nothing here waits for or acts on the register answer.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
            String registrationId = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
            PushMessage.saveRegistrationId(registrationId);
            new JPushViewModel().register(registrationId, null);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            // The message text is parsed straight into a PushMessage with fastjson.
            PushMessage pushMessage = JSON.parseObject(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE), PushMessage.class);
            // A false result from save skips the notification and both broadcasts.
            if (PushMessage.save(pushMessage)) {
                notify(context, pushMessage);
                send(context, new Intent(ACTION_MESSAGE));
                if (pushMessage.isOrder()) {
                    // Receivers read the message back under PushMessage's class name as the extra
                    // key.
                    send(context, new Intent(ACTION_ORDER).putExtra(PushMessage.class.getName(), pushMessage));
                }
            }
        }
    }

    private void notify(Context context, PushMessage pushMessage) {
        Intent open = new Intent(context, NotificationActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context, which is not an
        // activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(pushMessage.title)
                .setContentTitle(pushMessage.title)
                .setContentText(pushMessage.content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One fixed id means a new message replaces the previous notification instead of adding
        // another.
        manager.notify(R.id.notification_jpush, notification);
    }

    private void send(Context context, Intent intent) {
        // Setting the package delivers the broadcast only to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
