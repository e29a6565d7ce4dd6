/*
 * Reports a push registration id to the server as the "pushId" URL parameter.
 */
package com.meldarix.kuaixiu.model;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.http.request.Request;

public class JPushViewModel extends ViewModelBase {

    public void register(String registerId, final FetchDataListener fetchDataListener) {
        // Both handler callbacks are empty, so fetchDataListener is not called on success or on
        // failure.
        execute(new Request(urlApi("member/oauth/set/push")).addUrlParam("pushId", registerId), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {

            }

            @Override
            protected void onFailure(int status) {

            }
        });
    }
}
