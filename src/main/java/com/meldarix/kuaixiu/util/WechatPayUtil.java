/*
 * Builds WeChat SDK PayReq objects from order list payment data by copying each field across.
 */
package com.meldarix.kuaixiu.util;

import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WechatPayUtil {

    private WechatPayUtil() {
    }

    public static PayReq genPayReq(OrderListViewModel.Res r) {
        PayReq req = new PayReq();
        // Nothing is computed or re-signed here; every value, sign included, is copied from r as
        // given.
        req.appId = r.appid;
        req.partnerId = r.partnerid;
        req.prepayId = r.prepayid;
        req.packageValue = r.packageValue;
        req.nonceStr = r.noncestr;
        req.timeStamp = r.timestamp;
        req.sign = r.sign;
        return req;
    }

    /**
     * Delegates to the Res overload, using the nested res object.
     */
    public static PayReq genPayReq(OrderListViewModel.WechatPay wechatPay) {

        return genPayReq(wechatPay.res);
    }
}
