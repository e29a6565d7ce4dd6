/*
 * Gives every screen of the app shared helpers: picking which of the four order screens to open,
 * opening the web screen with a title and either a page address or an HTML source, building
 * backend addresses from the configured base, and forgetting the stored login and unfinished
 * order. All navigation goes through the inherited go builder, and orderDetail finishes the
 * current screen while the web helpers keep it on the stack.
 */
package com.meldarix.kuaixiu.activity;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.activity.ActivityBase;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.model.OrderListViewModel;

/**
 * Base of this app's screens: opening an order at its stage, web pages, the backend addresses
 * and clearing the saved login.
 */
public class KuaixiuActivityBase extends ActivityBase {

    /**
     * Opens the order screen for the order's stage when one was set, else for its status, with
     * the order id under {@link OrderDetail#KEY_ORDER_ID}, and closes this screen.
     */
    public void orderDetail(OrderListViewModel.Order order) {
        Class<?> screen;
        // A stage of 0 means none was set, so one is derived from the status. For example,
        // WAITING_REPAIR gives 2, PROCESS gives 3 and PAID gives 4, while WAITING_MASTER,
        // CANCELLED or an unknown or null status falls to 1.
        int stage = order.stage;
        if (stage == 0) {
            if (order.isWaitingRepair()) {
                stage = 2;
            } else if (order.isProcess()) {
                stage = 3;
            } else if (order.isPaid()) {
                stage = 4;
            } else {
                stage = 1;
            }
        }
        // Any stage other than 2, 3 or 4, including 1 or a value above 4, opens screen one.
        if (stage == 2) {
            screen = OrderDetailTwoActivity.class;
        } else if (stage == 3) {
            screen = OrderDetailThreeActivity.class;
        } else if (stage == 4) {
            screen = OrderDetailFourActivity.class;
        } else {
            screen = OrderDetailOneActivity.class;
        }
        // The id is passed as text. Because the current screen is finished, Back from the order
        // screen does not return here.
        go.name(screen).param(OrderDetail.KEY_ORDER_ID, String.valueOf(order.id)).goAndFinishCurrent();
    }

    /**
     * Opens the web page url under title.
     */
    public void url(String title, String url) {
        go.name(WebActivity.class).param(WebActivity.TITLE, title).param(WebActivity.URL, url).go();
    }

    /**
     * Opens the page whose HTML the backend address url answers, under title.
     */
    public void html(String title, String url) {
        go.name(WebActivity.class).param(WebActivity.TITLE, title).param(WebActivity.HTML, url).go();
    }

    /**
     * The backend base address (config_url_base) followed by path.
     */
    public String getUrl(String path) {
        // This is plain concatenation with no separator added, so getUrl("x") is the base text
        // followed directly by x.
        return getString(R.string.config_url_base) + path;
    }

    /**
     * The backend base address followed by api/ and path.
     */
    public String getUrlApi(String path) {
        return getString(R.string.config_url_base) + "api/" + path;
    }

    /**
     * Forgets the logged-in user by saving an empty one, and the unfinished order.
     */
    public void clearSavedInfo() {
        // A fresh User holds no login data, so saving it overwrites the stored user.
        new User().save();
        new OrderListViewModel().removeUncompleted();
    }
}
