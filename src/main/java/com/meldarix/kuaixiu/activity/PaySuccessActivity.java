/*
 * Shows the result of a paid order, using the Order passed in the intent extras, with the worker,
 * time, counts and amount. The right action opens CommentActivity, and a successful return hides
 * that action. The share buttons carry a ShareApp tag: WeChat moments and Weibo go through
 * checkAppInstall, other apps share directly through ShareSDK, and the untagged text button sends
 * the share message by SMS.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import cn.galletor.kuaixiu.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.meldarix.base.ShareApp;
import com.meldarix.base.activity.ActivityBase;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.meldarix.kuaixiu.util.OrderListUtil;

public class PaySuccessActivity extends KuaixiuActivityBase {

    private OrderListViewModel.Order order;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flags the order list for refresh because this order's state has changed.
        OrderListUtil.refresh(true);
        // Read from the serializable extra stored under the Order class name, as the working-order
        // screen sends it.
        order = (OrderListViewModel.Order) getIntent().getSerializableExtra(OrderListViewModel.Order.class.getName());
        user = User.load(User.class);

        setContentView(R.layout.activity_pay_succusee);
        setTitleBar("支付成功", "评论");

        // Only the bitmap's dimensions are used here, to work out the image height.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_lihua);
        ImageView img = (ImageView) findViewById(R.id.lihua);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Keeps the image's aspect ratio at full screen width: a 800x400 bitmap on a 1080-pixel
        // screen gives 400*1080/800 = 540; the multiplication comes first so integer division
        // keeps precision.
        img.getLayoutParams().height = bitmap.getHeight() * screenWidth / bitmap.getWidth();

        loadAvatar(R.id.avatar, order.workerAvatar);
        setText(R.id.label_worker_name, order.workerName);
        setText(R.id.label_time, Constant.Time.SDF_B.format(order.createdDate));
        setText(R.id.label_serve_count, "接单数：" + order.serviceCount);
        setText(R.id.label_comment_count, "评论数：" + order.commentCount);
        setText(R.id.label_price, "金额：" + money(order.price));
        setText(R.id.label_con, String.format("恭喜您\n成功支付%s", money(order.price)));

        // click_text gets no tag, which sends its clicks down the SMS branch of onClickListener.
        findViewById(R.id.click_qq).setTag(ShareApp.tencent_qq);
        findViewById(R.id.click_wechat).setTag(ShareApp.wechat_moments);
        findViewById(R.id.click_weibo).setTag(ShareApp.weibo);
        findViewById(R.id.click_qq).setOnClickListener(onClickListener);
        findViewById(R.id.click_wechat).setOnClickListener(onClickListener);
        findViewById(R.id.click_weibo).setOnClickListener(onClickListener);
        findViewById(R.id.click_text).setOnClickListener(onClickListener);
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();

        // Result code 8970 is matched in onActivityResult.
        go.name(CommentActivity.class)
                .param(OrderListViewModel.Order.class.getName(), order)
                .goForResult(8970);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 8970) {
            // After a successful comment the right action is hidden, so it cannot be opened again.
            showRightAction(false);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareApp shareApp = (ShareApp) v.getTag();
            if (shareApp != null) {
                // Moments and Weibo are first passed to checkAppInstall; any other tagged app
                // shares immediately.
                if (shareApp == ShareApp.wechat_moments || shareApp == ShareApp.weibo) {
                    checkAppInstall(shareApp);
                } else {
                    share(shareApp);
                }
            } else {
                // The message combines the user's nickname, share code and the app address
                // resource.
                String text = getString(R.string.share_content, user.getNickname(), user.getShareCode(), getString(R.string.app_address));
                sendSMS(text);
            }
        }
    };

    @Override
    protected void share(ShareApp shareApp) {

        // shareContent is filled in before super.share runs at the end of this method.
        shareContent = new ActivityBase.ShareContent();
        shareContent.url = getString(R.string.app_address);
        shareContent.path = "http://images.example/ic_launcher.png";

        Platform.ShareParams sp = new Platform.ShareParams();
        String appName = getString(R.string.app_name);
        sp.setTitle(appName);
        sp.setTitleUrl(shareContent.url);

        String text = getString(R.string.share_content, user.getNickname(), user.getShareCode(), getString(R.string.app_address));
        sp.setText(text);
        // The image URL is left out only for plain WeChat; every other platform receives it.
        if (shareApp != ShareApp.wechat) {
            sp.setImageUrl(shareContent.path);
        }
        sp.setShareType(2);

        // The platform is looked up by the name the ShareApp value supplies.
        Platform plat = ShareSDK.getPlatform(shareApp.getPlatformName());
        plat.share(sp);

        super.share(shareApp);
    }
}
