// Stand-in: replaces the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's handle on WeChat; made by WXAPIFactory.
 */
public interface IWXAPI {

    /**
     * WeChat's IWXAPI has more methods, such as isWXAppInstalled.
     */
    boolean registerApp(String appId);

    /**
     * Answers by starting the app's wxapi.WXPayEntryActivity with the answer in the intent.
     */
    boolean sendReq(BaseReq req);

    /**
     * Passes an answer carried by the intent on to the handler; false when the intent has none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
