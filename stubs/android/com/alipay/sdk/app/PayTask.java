// Stand-in: replaces the Alipay SDK's com.alipay.sdk.app.PayTask. A billing stand-in: no payment
// is made; every payment is answered "cancelled".
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Answers a payment with Alipay's result text for resultStatus 6001 (the user cancelled).
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Blocks like Alipay's: call it off the main thread.
     */
    public String pay(String orderInfo) {
        // orderInfo ignored; Alipay's PayTask returns the real outcome.
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
