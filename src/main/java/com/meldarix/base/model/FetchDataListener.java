/*
 * Screens implement it; ListenerHandler and RegisterViewModel call one of its methods per request.
 */
package com.meldarix.base.model;

import com.meldarix.base.https.ApiResult;

/**
 * Receives the outcome of a view model request: the answer's data, or a text for the user.
 */
public interface FetchDataListener {

    void onSuccess(ApiResult apiResult);

    void onFailure(String description);
}
