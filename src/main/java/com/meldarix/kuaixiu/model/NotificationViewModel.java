/*
 * Loads the member's message data through three requests. Each answer reaches the caller's
 * FetchDataListener through a ListenerHandler bound to this model. Coupon and NotificationOrder
 * are the shapes that the coupon and order requests answer with, and the message list is fetched
 * page by page by index.
 */
package com.meldarix.kuaixiu.model;

import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ListenerHandler;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.http.request.Request;

import java.io.Serializable;

/**
 * The member's messages: a page of the list, the page of a coupon message and the order of an
 * order message.
 */
public class NotificationViewModel extends ViewModelBase {

    /**
     * Page address of a coupon message.
     */
    public static class Coupon implements Serializable {
        public String url;

        public Coupon() {
        }
    }

    /**
     * The order an order message is about; date in milliseconds, free the price.
     */
    public static class NotificationOrder implements Serializable {
        public String sn;
        public String status;
        public long date;
        public String type;
        public String masterName;
        public double free;

        public NotificationOrder() {
        }
    }

    /**
     * The data is a page (20 at most, newest first) of PushMessage.
     */
    public void list(int pageIndex, final FetchDataListener fetchDataListener) {
        // pageIndex is sent as decimal text with no range check. A caller that pages through the
        // list asks with each index in turn.
        execute(new Request(urlApi("member/oauth/message/list"))
                .addUrlParam("pageIndex", String.valueOf(pageIndex)), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * The data is a Coupon.
     */
    public void coupon(String messageId, final FetchDataListener fetchDataListener) {
        // The Coupon answer carries the url of the page to open for that message.
        execute(new Request(urlApi("member/oauth/message/coupon"))
                .addUrlParam("messageId", messageId), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * The data is a NotificationOrder.
     */
    public void order(String id, final FetchDataListener fetchDataListener) {
        // The parameter is named id here, not messageId as in the coupon request.
        execute(new Request(urlApi("member/oauth/message/order"))
                .addUrlParam("id", id), new ListenerHandler(this, fetchDataListener));
    }
}
