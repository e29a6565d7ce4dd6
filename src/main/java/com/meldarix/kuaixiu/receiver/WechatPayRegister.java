/*
 * Registers the app with the WeChat SDK each time this receiver gets a broadcast, whatever the
 * intent holds.
 */
package com.meldarix.kuaixiu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Wechat register...
 */

public class WechatPayRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new API object is built on every broadcast and is not kept afterwards.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }
}
