/*
 * Starts an Alipay payment and turns Alipay's result text into a success or failure call.
 * payByAlipay builds the signed order string, runs the blocking PayTask off the main thread and
 * posts the raw result to the given handler. The handler's owner later passes that Message to
 * handleResponse, which reads resultStatus and picks the listener call.
 */
package com.meldarix.base.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.meldarix.kuaixiu.model.OrderListViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Pays through Alipay and reads its answer. The order text and its signature come from the
 * backend (AlipayOrder key and value); Alipay's result text goes to the handler as msg.obj.
 */
public class AlipayUtils {

    /**
     * Becomes the Message.what of the posted result; handleResponse never checks it.
     */
    private static final int SDK_PAY_FLAG = 1;

    private AlipayUtils() {
    }

    public static void payByAlipay(OrderListViewModel.PayItem payItem, Context context, Handler handler) {
        payByAlipay(payItem.alipayKey, payItem.alipayValue, context, handler);
    }

    /**
     * PayTask.pay blocks until Alipay answers, so it runs on its own thread. The context must be
     * an Activity.
     */
    public static void payByAlipay(String key, String value, Context context, final Handler handler) {
        // The signature is URL-encoded and quoted after the order text: key a=1 and value "x y"
        // give a=1&sign="x+y"&sign_type="RSA".
        final String payInfo = key + "&sign=\"" + encode(value) + "\"&sign_type=\"RSA\"";
        final PayTask payTask = new PayTask((Activity) context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = payTask.pay(payInfo);
                // obtainMessage puts result into msg.obj, which handleResponse reads back as a
                // String.
                handler.sendMessage(handler.obtainMessage(SDK_PAY_FLAG, result));
            }
        }).start();
    }

    /**
     * resultStatus 9000 is success; any other status gives the listener a failure text.
     */
    public static void handleResponse(Message msg, PayResultListener listener) {
        // field returns null when resultStatus is missing, and that null falls through to the
        // generic failure text.
        String status = field((String) msg.obj, "resultStatus");
        if ("9000".equals(status)) {
            listener.onSuccess();
        } else if ("8000".equals(status)) {
            listener.onFailure("支付结果确认中");
        } else if ("6001".equals(status)) {
            listener.onFailure("您已经取消支付");
        } else if ("6002".equals(status)) {
            listener.onFailure("网络连接出错");
        } else {
            listener.onFailure("支付失败");
        }
    }

    /**
     * The value between the braces of {@code name={...}} in Alipay's result text, or null.
     */
    private static String field(String result, String name) {
        String start = name + "={";
        // For the text resultStatus={9000};memo={} and the name resultStatus, from lands just
        // after the opening brace and to at the next closing brace, which gives 9000.
        int from = result.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = result.indexOf('}', from);
        return to < 0 ? null : result.substring(from, to);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface PayResultListener {
        void onSuccess();

        void onFailure(String toast);
    }
}
