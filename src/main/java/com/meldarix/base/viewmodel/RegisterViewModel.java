/*
 * Runs the whole login in one call: local checks, then the member/login request. On success it
 * saves the User and registers the push id, in that order, and only then runs the caller's
 * listener.
 */
package com.meldarix.base.viewmodel;

import android.text.TextUtils;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.model.JPushViewModel;
import com.meldarix.kuaixiu.push.PushMessage;
import com.litesuits.common.utils.StringUtils;
import com.litesuits.http.request.Request;

/**
 * Logs in with a mobile number and its SMS code. The caller fills mobile, captcha and deviceId,
 * then calls regulateInput.
 */
public class RegisterViewModel extends ViewModelBase {

    /**
     * These public fields are read once per regulateInput call, so set them before each call.
     */
    public String mobile;
    public String captcha;
    public String deviceId;

    /**
     * Checks the input locally (failing through the listener without a request), then logs in.
     * The returned User is saved before the listener hears of it, and the kept push registration
     * id, sent without a login before, is sent again.
     */
    public void regulateInput(final FetchDataListener fetchDataListener) {
        if (!StringUtils.checkPhoneNo(mobile)) {
            fetchDataListener.onFailure("手机号码不合法");
            return;
        }
        if (TextUtils.isEmpty(captcha)) {
            fetchDataListener.onFailure("请输入验证码");
            return;
        }
        Request request = new Request(urlApi("member/login"))
                .addUrlParam("mobile", mobile)
                .addUrlParam("captcha", captcha);
        // deviceId is optional and is added only when it is non-empty.
        if (!TextUtils.isEmpty(deviceId)) {
            request.addUrlParam("deviceId", deviceId);
        }
        execute(request, new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                User user = apiResult.getModel(User.class);
                // Saving before the listener runs means User.load, which screens call, already
                // returns the logged-in member when the listener is told.
                user.save();
                String registrationId = PushMessage.getRegistrationId();
                if (!TextUtils.isEmpty(registrationId)) {
                    new JPushViewModel().register(registrationId, null);
                }
                fetchDataListener.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                // getFailureString comes from ViewModelBase and turns the code into user text, the
                // same way ListenerHandler does.
                fetchDataListener.onFailure(getFailureString(failureCode));
            }
        });
    }
}
