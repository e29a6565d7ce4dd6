// Stand-in: replaces the Alipay SDK's com.alipay.sdk.app.PayTask. A billing stand-in: no payment
// is made; every payment is answered "cancelled" unless a test switched to "paid".
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Answers a payment with Alipay's result text: resultStatus 6001 (the user cancelled), or 9000
 * (paid) after {@link #setAnswerPaidForTest(boolean)}.
 */
public class PayTask {

    private static volatile boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /**
     * Blocks like Alipay's: call it off the main thread.
     */
    public String pay(String orderInfo) {
        if (answerPaid) {
            return "resultStatus={9000};memo={处理成功};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }

    /**
     * Only for tests: true makes later payments answer 9000.
     */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }
}
