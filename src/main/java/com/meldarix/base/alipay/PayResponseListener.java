/*
 * A screen that pays implements this, and AlipayResponseHandler calls it on the main thread.
 */
package com.meldarix.base.alipay;

import android.os.Message;

/**
 * Gets the Message that AlipayUtils.payByAlipay posts with Alipay's result; hand it to
 * AlipayUtils.handleResponse.
 */
public interface PayResponseListener {

    void handleMessage(Message msg);
}
