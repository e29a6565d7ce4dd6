/*
 * A settings and about screen where one click listener, keyed by view id, opens info pages, dials
 * the hotline, clears the image cache, logs out or opens the store page. The logout row is shown
 * only if the user is logged in when the screen is created.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.activity.ActivityBase;
import com.meldarix.kuaixiu.User;
import com.litesuits.android.async.AsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SettingsActivity extends KuaixiuActivityBase {


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.click_about == view.getId()) {
                html("关于我们", getUrlApi("member/about/us"));
            } else if (R.id.click_rules == view.getId()) {
                html("条款约定", getUrlApi("member/agreement"));
            } else if (R.id.click_phone == view.getId()) {
                dial(getString(R.string.about_phone), "确认拨打快修客服热线");
            } else if (R.id.click_help == view.getId()) {
                url("帮助", getUrl("help/html"));
            } else if (R.id.click_clear == view.getId()) {
                // Clearing the cache waits for the user to confirm in the notice dialog.
                notice(new ActivityBase.CallBack() {
                    @Override
                    public void call() {
                        clearCache();
                    }
                }, "确定清除缓存？");

            } else if (R.id.click_logout == view.getId()) {
                logout();
            } else if (R.id.click_rate == view.getId()) {
                rating();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitleBar("关于我们");
        User current = User.load(User.class);
        if (current.loggedIn()) {
            findViewById(R.id.click_logout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.click_about).setOnClickListener(onClickListener);
        findViewById(R.id.click_rules).setOnClickListener(onClickListener);
        findViewById(R.id.click_phone).setOnClickListener(onClickListener);
        findViewById(R.id.click_help).setOnClickListener(onClickListener);
        findViewById(R.id.click_clear).setOnClickListener(onClickListener);
        findViewById(R.id.click_logout).setOnClickListener(onClickListener);
        findViewById(R.id.click_rate).setOnClickListener(onClickListener);

        setText(R.id.label_phone, R.string.about_phone);
    }

    /**
     * Asks the package manager for activities that handle the market URI and shows a toast when
     * there are none. Starting the intent with no handler would throw ActivityNotFoundException.
     */
    private void rating() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent go = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> all = getPackageManager().queryIntentActivities(go, 0);
        if (all == null || all.isEmpty()) {
            toast("您的手机没有安装应用市场");
        } else {
            startActivity(go);
        }
    }

    /**
     * After confirmation it clears the saved login, returns RESULT_OK to the caller and closes the
     * screen.
     */
    private void logout() {
        notice(new ActivityBase.CallBack() {
            @Override
            public void call() {
                clearSavedInfo();
                setResult(RESULT_OK);
                finish();
            }
        }, "确定退出当前账户？");
    }


    /**
     * Clears the image loader's memory and disk caches on a background thread, with a progress
     * dialog shown in onPreExecute and dismissed in onPostExecute. The one-second sleep keeps the
     * dialog on screen for at least that long. An interrupt skips the rest of the sleep and the
     * dialog is still dismissed.
     */
    private void clearCache() {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                try {

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.getMemoryCache().clear();
                    imageLoader.getDiskCache().clear();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                dismissProgressDialog();
            }
        }.execute();


    }


}
