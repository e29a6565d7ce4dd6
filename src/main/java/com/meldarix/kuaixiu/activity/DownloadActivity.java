/*
 * Opens the app-update screen, which only sets its layout and title bar.
 */
package com.meldarix.kuaixiu.activity;

import android.os.Bundle;

import cn.galletor.kuaixiu.R;

public class DownloadActivity extends KuaixiuActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        setTitleBar("应用更新");
    }

}
