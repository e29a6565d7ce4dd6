/*
 * A referral page with a header image sized to the full screen width and two rows that open the
 * user and worker share screens.
 */
package com.meldarix.kuaixiu.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import cn.galletor.kuaixiu.R;

public class ShareActivity extends KuaixiuActivityBase {

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.click_user == view.getId()) {
                go.name(ShareUserActivity.class).go();
            } else if (R.id.click_worker == view.getId()) {
                go.name(ShareWorkerActivity.class).go();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setTitleBar("推荐有礼");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        ImageView imageUp = (ImageView) findViewById(R.id.image);
        imageUp.getLayoutParams().width = screenWidth;
        // Keeps a 1080:960 aspect ratio, so a 720 px wide screen gives 720 × 960 / 1080 = 640 px.
        // Multiplying before dividing avoids losing precision in integer math.
        imageUp.getLayoutParams().height = screenWidth * 960 / 1080;

        findViewById(R.id.click_user).setOnClickListener(onClickListener);
        findViewById(R.id.click_worker).setOnClickListener(onClickListener);
    }
}
