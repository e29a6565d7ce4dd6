/*
 * Wraps the wallet endpoints for balance detail, withdrawal, Alipay account binding and paged
 * transaction history. Each one passes the raw ApiResult, or a failure string, to a
 * FetchDataListener. It also defines the models that callers parse from those results.
 * WalletDetail keeps a JSON copy of the last wallet detail in XmlCache, so it can be read back
 * without a request.
 */
package com.meldarix.kuaixiu.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.common.cache.XmlCache;
import com.litesuits.http.request.Request;

import java.io.Serializable;

public class WalletViewModel extends ViewModelBase {

    public void walletDetail(final FetchDataListener fetchDataListener){
        execute(new Request(urlApi("member/oauth/wallet")), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                fetchDataListener.onSuccess(response);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }

    public void withdraw(double amount, final FetchDataListener fetchDataListener){
        // String.valueOf(double) prints a decimal part, for example 100 is sent as "100.0" and
        // 12.5 as "12.5".
        execute(new Request(urlApi("member/oauth/withdraw"))
                .addUrlParam("amount", String.valueOf(amount)), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                fetchDataListener.onSuccess(response);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }

    public void bindAlipayAccount(String account, final FetchDataListener fetchDataListener){
        execute(new Request(urlApi("member/oauth/build/alipay"))
                .addUrlParam("account", account), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                fetchDataListener.onSuccess(response);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }

    public void balanceList(int pageIndex, final FetchDataListener fetchDataListener) {
        // pageIndex is sent as decimal text; which value is the first page is up to the caller.
        execute(new Request(urlApi("member/oauth/wallet/details"))
                .addUrlParam("pageIndex", String.valueOf(pageIndex)), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                fetchDataListener.onSuccess(response);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }

    /**
     * One wallet transaction; type decides its direction and must not be null.
     */
    public static class Balance implements Serializable {
        public String type;
        public double amount;
        public long finishTime;

        public boolean isIncome() {
            // The comparison ignores case, so "INCOME" also matches; a null type throws here.
            return type.equalsIgnoreCase("income");
        }

        public boolean isWithdraw() {
            return type.equalsIgnoreCase("withdraw");
        }
    }

    public static class WalletDetail implements Serializable {
        public double money;
        public String alipay;

        /**
         * The key is the nested class's binary name plus ".Key":
         * "com.meldarix.kuaixiu.model.WalletViewModel$WalletDetail.Key".
         */
        private static final String Key=WalletDetail.class.getName() + ".Key";

        public static void save(WalletDetail newWallet){
            // A null wallet is stored as an empty string, which get reads back as null, so
            // save(null) clears the cached copy.
            String json = (newWallet == null ? "" : JSON.toJSONString(newWallet));
            XmlCache.getInstance().putString(Key, json);
        }

        public static WalletDetail get(){
            String json = XmlCache.getInstance().getString(Key);
            WalletDetail detail = null;
            // Missing or empty JSON yields null without any parse attempt.
            if(!TextUtils.isEmpty(json)) detail = JSON.parseObject(json, WalletDetail.class);
            return detail;
        }
    }
}
