/*
 * Base for view models that send HTTP requests through one LiteHttpClient and async executor
 * shared by all instances, built by the first constructor call that finds them null. execute adds
 * version and If-None-Match headers, plus the stored user's token for /oauth/ URLs, then submits
 * the request and keeps its FutureTask so tearDown can cancel what is still pending. url and
 * urlApi prefix paths with the configured base URL, getFailureString turns status codes into user
 * messages, and testHttps fakes a delayed success for callers.
 */
package com.meldarix.base.viewmodel;

import android.text.TextUtils;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.KuaixiuApplication;
import com.meldarix.kuaixiu.User;
import com.litesuits.android.async.AsyncTask;
import com.litesuits.common.cache.XmlCache;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.request.Request;
import com.litesuits.http.response.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class ViewModelBase {

    /**
     * Static: created by the first constructor to find it null, then shared by every instance.
     */
    private static LiteHttpClient client;
    private static HttpAsyncExecutor asyncExecutor;
    /**
     * Per-instance record of submitted requests; entries are never removed, so tearDown walks
     * everything this instance sent.
     */
    private final List<FutureTask<Response>> tasks;
    /**
     * Default failure listener attached to every handler passed in; it ignores the message.
     */
    private HttpResultHandler.OnFailureListener onFailureListener = new HttpResultHandler.OnFailureListener() {
        public void onFailure(String str) {

        }
    };
    private XmlCache cache;

    public ViewModelBase() {

        tasks = new ArrayList<>();
        if (client == null) {
            // init http client
            client = LiteHttpClient.newApacheHttpClient(null);
            asyncExecutor = HttpAsyncExecutor.newInstance(client);
        }

        cache = XmlCache.getInstance();
    }

    /**
     * Submits the request as given, without the headers or token check that execute adds, and
     * tracks it for tearDown.
     */
    public void urlTest(Request req, HttpResultHandler httpResultHandler) {
        FutureTask<Response> responseFutureTask = asyncExecutor.execute(req, httpResultHandler);
        httpResultHandler.setOnFailureListener(onFailureListener);
        tasks.add(responseFutureTask);
    }

    protected void execute(Request req, HttpResultHandler httpResultHandler) {
        // cachedVersion is never reassigned, so null is what addHeader receives for If-None-Match.
        String cachedVersion = null;
        String url = null;
        try {
            url = req.getUrl();
        } catch (HttpClientException e) {
            e.printStackTrace();
        }
        req.addHeader("version", "1.0");
        req.addHeader("If-None-Match", cachedVersion);
        // Paths containing /oauth/ need the stored user's token as a header. With no token, the
        // handler gets a null response and the request is not sent.
        if (url.contains("/oauth/")) {
            User user = User.load(User.class);
            String token = user.getToken();
            // TextUtils.isEmpty treats both null and an empty string as a missing token.
            if (TextUtils.isEmpty(token)) {
                // no token: hand the handler an empty response
                httpResultHandler.handleResponse(req, null);
                return;
            } else {
                req.addHeader("token", token);
            }

        }
        // The returned FutureTask is kept so tearDown can cancel it later.
        FutureTask<Response> responseFutureTask = asyncExecutor.execute(req, httpResultHandler);
        httpResultHandler.setOnFailureListener(onFailureListener);
        tasks.add(responseFutureTask);
    }

    /**
     * Cancels, with interrupt, each tracked task not already cancelled; finished tasks ignore the
     * cancel, and the list itself is left as is.
     */
    private void removeAllHttpTasks() {
        for (FutureTask<Response> item : tasks) {
            if (!item.isCancelled()) {
                item.cancel(true);
            }
        }
    }

    public void tearDown() {
        removeAllHttpTasks();
    }

    /**
     * Simulates a request: sleeps three seconds in doInBackground, then in onPostExecute hands
     * apiResult, which may be null, to onSuccess.
     */
    public void testHttps(final FetchDataListener fetchDataListener, final ApiResult apiResult) {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                fetchDataListener.onSuccess(apiResult);
            }
        }.execute();
    }

    /**
     * Same simulated call with a null result.
     */
    public void testHttps(final FetchDataListener fetchDataListener) {
        testHttps(fetchDataListener, null);
    }

    /**
     * Joins the config_url_base string resource and path with no separator added, so base "b/" and
     * path "login" give "b/login".
     */
    protected String url(String path) {
        String base = KuaixiuApplication.instance.getResources().getString(R.string.config_url_base);
        return base + path;
    }

    /**
     * Inserts "api/" between the base and path: base "b/" and path "user" give "b/api/user".
     */
    protected String urlApi(String path) {
        String base = KuaixiuApplication.instance.getResources().getString(R.string.config_url_base);
        base += "api/";
        return base + path;
    }

    /**
     * Looks up the text to show for a status code; 304 maps to an empty string, and any code not
     * listed, including other HTTP codes, falls to the default message.
     */
    protected String getFailureString(int statusCode) {
        String result = "";
        switch (statusCode) {

            case 22103:
                result = "订单不合法";
                break;

            case 304:
                result = "";
                break;


            case 100:
                result = "参数不能为空或者参数异常";
                break;

            case 10000:
                result = "用户已存在";
                break;

            case 10001:
                result = "用户名或者密码错误";
                break;

            case 10002:
                result = "重复提交评论";
                break;

            case 10003:
                result = "数字必须大于0";
                break;

            case 10004:
                result = "订单价格错误";
                break;

            case 10005:
                result = "用户金额不足";
                break;

            case 10006:
                result = "非法优惠码";
                break;

            case 10007:
                result = "优惠券已发放完毕";
                break;

            case 10011:
                result = "Token失效";
                break;

            case 10012:
                result = "系统忙";
                break;

            case 10014:
                result = "用户不存在";
                break;

            case 10016:
                result = "验证码错误";
                break;

            case 10018:
                result = "还有未完成的订单";
                break;

            case 10020:
                result = "您选择的城市未开通该服务";
                break;

            case 10021:
                result = "您的订单已经支付";
                break;

            case 10024:
                result = "您还有未处理的提现申请";
                break;

            case 10009:
                result = "优惠卷超过最大兑换次数";
                break;


            case 30003:
                result = "网络错误，请检查你的网络设置";
                break;

            case 30004:
                result = "服务器未准备就绪，请稍后再试";
                break;

            default:
                result = "请求失败";
                break;
        }
        return result;
    }

}
