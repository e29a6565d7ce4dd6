// Stand-in: replaces the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPIEventHandler.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Gets the answers IWXAPI.handleIntent reads from an intent.
 */
public interface IWXAPIEventHandler {

    /**
     * WeChat's handler also has onReq, left out here.
     */
    void onResp(BaseResp resp);
}
