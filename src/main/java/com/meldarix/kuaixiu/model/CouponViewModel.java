/*
 * Fetches the member's coupons through the base class's execute. Each answer goes to the caller's
 * FetchDataListener through a ListenerHandler bound to this model, and no filtering is done on the
 * client.
 */
package com.meldarix.kuaixiu.model;

import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ListenerHandler;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.http.request.Request;

import java.io.Serializable;

/**
 * The member's coupons: all usable ones, or those usable for one order.
 */
public class CouponViewModel extends ViewModelBase {

    /**
     * A coupon worth fee; allRepairTypes false limits it to the repair type called name.
     * effectiveDateTime is the last day it can be used, in milliseconds.
     */
    public static class Coupon implements Serializable {
        public long id;
        public double fee;
        public String name;
        public boolean allRepairTypes;
        public long effectiveDateTime;

        public Coupon() {
        }
    }

    /**
     * The data is the list of unused, unexpired coupons.
     */
    public void fetchAllCoupons(final FetchDataListener fetchDataListener) {
        // No parameters are sent, so which coupons count as usable is decided entirely by the
        // server.
        execute(new Request(urlApi("member/oauth/coupon/list")), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * The data is the list of coupons usable for the order's repair type.
     */
    public void fetchCouponByOrder(String orderId, final FetchDataListener fetchDataListener) {
        // orderId is sent as the given text, and the server picks the coupons that apply to that
        // order.
        execute(new Request(urlApi("member/oauth/coupon/order"))
                .addUrlParam("orderId", orderId), new ListenerHandler(this, fetchDataListener));
    }
}
