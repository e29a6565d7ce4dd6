/*
 * AlipayUtils sends its result messages from a worker thread; this handler delivers them to a
 * PayResponseListener on the main thread.
 */
package com.meldarix.base.alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Passes every message it gets on the main looper to its PayResponseListener.
 */
public class AlipayResponseHandler extends Handler {

    private final PayResponseListener listener;

    public AlipayResponseHandler(PayResponseListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        listener.handleMessage(msg);
    }
}
