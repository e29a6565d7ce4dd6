/*
 * Both onCreate and onNewIntent pass the intent to the SDK handler, which calls onResp back with
 * the payment result when the intent carries one. The api field is set in onCreate before the
 * first handle call, so handle always has a handler to use.
 */
package cn.galletor.kuaixiu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat starts this screen with the answer to a payment. The answer goes on as the broadcast
 * ACTION_WECHAT_PAY_RESPONSE with its errCode under "error_code" (OrderDetail listens), and the
 * screen closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String ACTION_WECHAT_PAY_RESPONSE = "com.meldarix.kuaixiu.ACTION.WECHAT_PAY_RESPONSE";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created without an app id; the shown code uses it only to read incoming intents.
        api = WXAPIFactory.createWXAPI(this, null);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the latest delivery and not at the intent that first started
        // the screen.
        setIntent(intent);
        handle(intent);
    }

    /**
     * An intent without an answer just closes the screen.
     */
    private void handle(Intent intent) {
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent(ACTION_WECHAT_PAY_RESPONSE);
        // Limiting the broadcast to this package keeps the payment result away from other apps'
        // receivers.
        intent.setPackage(getPackageName());
        // The code is passed on unchanged; the receiver decides what each value means.
        intent.putExtra("error_code", resp.errCode);
        sendBroadcast(intent);
        finish();
    }
}
