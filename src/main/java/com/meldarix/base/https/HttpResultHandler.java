/*
 * Base for request callbacks. handleResponse checks one response in a fixed order: first the
 * transport, then the HTTP status, then the code in the JSON body. It ends in one call, either
 * onSuccess or the subclass's onFailure. Every failure also goes to the optional OnFailureListener
 * as the code in decimal text, after onFailure has run.
 */
package com.meldarix.base.https;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;

/**
 * Turns an HTTP answer into onSuccess with the answer's data or onFailure with a code: 10011 for
 * no response, 30003 for a network error, 30004 for a server error or an answer that is not the
 * expected JSON, the HTTP status when it is not 200, otherwise the answer's own code.
 */
public abstract class HttpResultHandler {

    /**
     * Optional; while it is null, only onFailure hears of failures.
     */
    private OnFailureListener onFailureListener;

    protected abstract void onSuccess(ApiResult apiResult);

    protected abstract void onFailure(int failureCode);

    public void setOnFailureListener(OnFailureListener onFailureListener) {
        this.onFailureListener = onFailureListener;
    }

    public void handleResponse(Request request, Response response) {
        if (response == null) {
            fail(10011);
        } else if (response.getException() != null) {
            fail(30003);
        } else if (response.getStatusCode() >= 500) {
            fail(30004);
        } else if (response.getStatusCode() != 200) {
            fail(response.getStatusCode());
        } else {
            JSONObject json = null;
            Integer code = null;
            // A body that is not JSON, or a code that is not an integer, throws inside the try and
            // ends up as a missing code.
            try {
                json = JSON.parseObject(response.getString());
                code = json == null ? null : json.getInteger("code");
            } catch (RuntimeException e) {
                code = null;
            }
            // Also reached when the body parses but has no code key, or when the body parses to
            // null.
            if (code == null) {
                fail(30004);
            } else if (code == 0) {
                onSuccess(new ApiResult(json.get("data")));
            } else {
                fail(code);
            }
        }
    }

    private void fail(int code) {
        onFailure(code);
        if (onFailureListener != null) {
            onFailureListener.onFailure(String.valueOf(code));
        }
    }

    public interface OnFailureListener {
        void onFailure(String str);
    }
}
