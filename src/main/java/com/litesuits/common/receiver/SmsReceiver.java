/*
 * Registered at runtime with a listener, it unpacks the PDUs of each SMS broadcast into messages
 * and hands each body to the listener. Unregistering clears the listener, so later deliveries are
 * dropped. A message sent in several parts reaches the listener as several bodies, one per part.
 */
package com.litesuits.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Passes the body of each incoming SMS to its listener while registered.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private SmsListener smsListener;

    public void registerSmsReceiver(Context context, SmsListener listener) {
        this.smsListener = listener;
        IntentFilter filter = new IntentFilter(ACTION_SMS_RECEIVED);
        // High priority asks to be among the first receivers of the ordered broadcast.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(this, filter);
    }

    public void unRegisterSmsReceiver(Context context) {
        // Throws if this receiver was not registered with this context.
        context.unregisterReceiver(this);
        smsListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (smsListener == null || extras == null) {
            return;
        }
        Object[] pdus = (Object[]) extras.get("pdus");
        if (pdus == null) {
            return;
        }
        String format = extras.getString("format");
        for (Object pdu : pdus) {
            // From API 23 the format extra tells the decoder how the PDU is encoded; older systems
            // use the one-argument form.
            SmsMessage message = Build.VERSION.SDK_INT >= 23
                    ? SmsMessage.createFromPdu((byte[]) pdu, format)
                    : SmsMessage.createFromPdu((byte[]) pdu);
            if (message != null && message.getMessageBody() != null) {
                smsListener.onMessage(message.getMessageBody());
            }
        }
    }

    public interface SmsListener {
        void onMessage(String msg);
    }
}
