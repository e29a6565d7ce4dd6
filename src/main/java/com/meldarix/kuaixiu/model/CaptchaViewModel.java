/*
 * Asks the server to send a verification code to a mobile number, after first checking the
 * number's format on the device.
 */
package com.meldarix.kuaixiu.model;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.common.utils.StringUtils;
import com.litesuits.http.request.Request;

public class CaptchaViewModel extends ViewModelBase {
    public void requestCode(final String phoneInput, final FetchDataListener fetchDataListener) {
        // A number that fails StringUtils.checkPhoneNo is rejected with a message, and no request
        // is made.
        if (!StringUtils.checkPhoneNo(phoneInput)) {
            fetchDataListener.onFailure("手机号码不合法");
            return;
        }
        execute(new Request(urlApi("system/captcha"))
                .addUrlParam("mobile", phoneInput), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                // No payload is passed on; success only means the server accepted the request.
                fetchDataListener.onSuccess(null);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }
}
