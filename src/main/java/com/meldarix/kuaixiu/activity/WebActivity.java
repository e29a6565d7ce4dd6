/*
 * Shows a web page in a WebView, taken either from HTML delivered through WebHtmlViewModel for the
 * HTML extra or by loading the URL extra directly. The HTML path shows a progress dialog until the
 * fetch listener answers. A private WebViewClient shows and hides the progress bar for each page
 * load. The empty view stays visible until content is actually loaded.
 */
package com.meldarix.kuaixiu.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.WebHtmlViewModel;
import com.litesuits.android.inject.InjectView;
import com.litesuits.android.inject.Injector;
import com.litesuits.android.log.Log;

public class WebActivity extends KuaixiuActivityBase {

    /**
     * Extra keys prefixed with this class's canonical name so they do not clash with other extras;
     * callers put the title, HTML and URL under these.
     */
    public static final String TITLE = WebActivity.class.getCanonicalName() + ".TITLE";
    public static final String HTML = WebActivity.class.getCanonicalName() + ".HTML";
    public static final String URL = WebActivity.class.getCanonicalName() + ".URL";

    /**
     * Filled by Injector.self.inject in onCreate, so it is null before that call.
     */
    @InjectView
    private WebView webview;

    private View emptyView;

    private ProgressBar progressBar;
    private WebHtmlViewModel webHtmlViewModel;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        webHtmlViewModel = new WebHtmlViewModel();

        setContentView(R.layout.activity_web);
        // Must run after setContentView, since the injected WebView is looked up in the inflated
        // layout.
        Injector.self.inject(this);

        emptyView = findViewById(R.id.container_empty);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        String title = getIntent().getStringExtra(TITLE);
        String url = getIntent().getStringExtra(URL);
        String html = getIntent().getStringExtra(HTML);

        setTitleBar(title);
        showTitleDivider();

        webview.setWebViewClient(new MyWebViewClient());

        // The HTML extra wins when both extras are non-empty; with neither, nothing loads and the
        // empty view remains.
        if (!TextUtils.isEmpty(html)) {

            // Dismissed in both onSuccess and onFailure of the listener below.
            showProgressDialog();
            webHtmlViewModel.fetchData(html, fetchDataListener);

        } else if (!TextUtils.isEmpty(url)) {
            Log.d("response", "web: " + url);

            emptyView.setVisibility(View.GONE);
            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(url);
        }


    }

    private FetchDataListener fetchDataListener = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();

            WebHtmlViewModel.HtmlData htmlData = apiResult.getModel(WebHtmlViewModel.HtmlData.class);

            String html = htmlData.html;
            // Content is shown only if it literally starts with "<html>" and ends with "</html>";
            // for example "<!DOCTYPE html><html>…</html>" fails the check and the empty view stays
            // up.
            if (!TextUtils.isEmpty(html) && html.startsWith("<html>") && html.endsWith("</html>")) {
                emptyView.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
                // No base URL or history URL is given, and the string is decoded as UTF-8.
                webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

        }

        @Override
        public void onFailure(String message) {
            dismissProgressDialog();

            toast(message);
        }
    };

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link loading inside this WebView rather than handing it
            // elsewhere.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The progress bar tracks page loads, separate from the dialog shown during the HTML
            // fetch.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }
    }
}
