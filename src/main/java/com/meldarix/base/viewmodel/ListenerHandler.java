/*
 * Lets a view model pass a screen's FetchDataListener straight to a request. Failure codes become
 * text through the view model's getFailureString.
 */
package com.meldarix.base.viewmodel;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;

/**
 * Hands a request's answer on to a FetchDataListener: the result as it is, a failure code as the
 * view model's failure text.
 */
public class ListenerHandler extends HttpResultHandler {

    private final ViewModelBase viewModel;
    private final FetchDataListener fetchDataListener;

    public ListenerHandler(ViewModelBase viewModel, FetchDataListener fetchDataListener) {
        this.viewModel = viewModel;
        this.fetchDataListener = fetchDataListener;
    }

    @Override
    protected void onSuccess(ApiResult apiResult) {
        fetchDataListener.onSuccess(apiResult);
    }

    @Override
    protected void onFailure(int failureCode) {
        // If an OnFailureListener is set, it still receives the raw code after this call.
        fetchDataListener.onFailure(viewModel.getFailureString(failureCode));
    }
}
