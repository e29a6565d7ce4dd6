/*
 * Issues one request for a caller's address and hands the answer to a FetchDataListener through
 * ListenerHandler. The answer's data is to be read as HtmlData, a serializable holder of one HTML
 * string.
 */
package com.meldarix.kuaixiu.model;

import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ListenerHandler;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.http.request.Request;

import java.io.Serializable;

/**
 * Fetches a page that the backend sends as HTML text inside its JSON answer.
 */
public class WebHtmlViewModel extends ViewModelBase {

    public static class HtmlData implements Serializable {
        public String html;

        public HtmlData() {
        }
    }

    /**
     * address is a full address, such as getUrlApi("member/agreement"). The data is an HtmlData.
     */
    public void fetchData(String address, final FetchDataListener fetchDataListener) {
        // The address goes into the Request unchanged. The handler is given this view model along
        // with the listener.
        execute(new Request(address), new ListenerHandler(this, fetchDataListener));
    }
}
