// Stand-in: replaces the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. A billing stand-in:
// no payment is made; every request is answered "cancelled".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Makes IWXAPI handles. As WeChat does after a payment, sendReq starts the app's
 * {@code <package>.wxapi.WXPayEntryActivity} with the answer's error code in the intent
 * (-2, cancelled).
 */
public class WXAPIFactory {

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    /**
     * The context is only kept: it may be an activity that is still being constructed.
     */
    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true and nothing is registered; WeChat's registerApp reports whether
                // registering with WeChat worked.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // The request is never read: any BaseReq gets the same cancelled answer.
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_ERR_CODE, -2);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
