// Stand-in: replaces the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp.
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer: errCode 0 done, -1 failed, -2 cancelled by the user.
 */
public class BaseResp {

    /**
     * Only errCode is kept; WeChat's BaseResp also has errStr.
     */
    public int errCode;
}
