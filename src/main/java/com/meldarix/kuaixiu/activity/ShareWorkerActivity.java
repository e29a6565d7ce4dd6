/*
 * Lets the signed-in user recommend a worker, either by texting a phone number or by sharing a
 * join link through four social icons and a QR code. onCreate sets the section labels, wires the
 * send button, builds the join link from the user's token, lays out the icons and asks UrlUtil to
 * shorten the link under a progress dialog. urlResponse then renders the QR code from the short
 * link or, on failure, from the long one. onClickListener handles both the icons, by their
 * position tag, and the send button, which validates the number and passes it to ShareViewModel;
 * recommendResponse reports the outcome.
 */
package com.meldarix.kuaixiu.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.google.zxing.WriterException;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.model.ShareViewModel;
import com.meldarix.kuaixiu.util.UrlUtil;
import com.litesuits.android.widget.ViewUtils;
import com.litesuits.common.utils.DensityUtil;
import com.litesuits.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareWorkerActivity extends KuaixiuActivityBase {

    /**
     * Full join link; every share action and the QR fallback use it, and only the QR code ever
     * uses the shortened form.
     */
    private String shareUrl;

    private int mScreenWidth;
    private int imageSize;
    private ViewGroup.LayoutParams imageLayoutParams;

    /**
     * Created before any click can reach recommendWorker.
     */
    private ShareViewModel shareViewModel;

    /**
     * Closes the dialog either way; the QR bitmap is drawn only while active is true, and a failed
     * shortening still yields a code holding the long link.
     */
    private UrlUtil.UrlResponse urlResponse = new UrlUtil.UrlResponse() {
        @Override
        public void onSuccess(String shortUrl) {
            dismissProgressDialog();
            if (active) {
            qrCode(shortUrl);
            }
        }

        @Override
        public void onFailure() {
            dismissProgressDialog();
            if (active) {
                qrCode(shareUrl);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareViewModel = new ShareViewModel();
        setContentView(R.layout.activity_share_worker);
        setTitleBar("推荐师傅");
        // Section headers share the child id label, so each label is found inside its own header.
        TextView titleText = (TextView) findViewById(R.id.title_text).findViewById(R.id.label);
        titleText.setText("短信推荐");
        TextView titleScan = (TextView) findViewById(R.id.title_scan).findViewById(R.id.label);
        titleScan.setText("扫码注册");
        TextView titleShare = (TextView) findViewById(R.id.title_share).findViewById(R.id.label);
        titleShare.setText("社交分享");
        // The send button shares the icons' listener; onClick tells them apart by view id.
        findViewById(R.id.click_action).setOnClickListener(onClickListener);
        User user = User.load(User.class);
        // The user's token fills the %s, producing the personal join link.
        shareUrl = String.format(getUrl("other/%s/join"), user.getToken());
        prepareIcons();

        showProgressDialog();
        UrlUtil.shorten(shareUrl, urlResponse);
    }


    /**
     * Must not exceed the length of drawableRes, which the icon loop indexes by position.
     */
    private int iconCount = 4;

    /**
     * Fits iconCount icons two units wide, plus one unit for each gap before, between and after
     * them (13 units for 4), into the screen width less 32dp on each side. For example, a 1080px
     * screen where 32dp is 96px gives a unit of 888 / 13 = 68 and 136px icons.
     */
    private void prepareIcons() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        int padding = DensityUtil.dip2px(context, 32);
        int unit = (mScreenWidth - padding * 2) / (iconCount * 2 + iconCount + 1);
        imageSize = unit * 2;
        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);

        LinearLayout container = (LinearLayout) findViewById(R.id.container_share);
        List<ImageView> imageViewList = new ArrayList<>();
        int[] drawableRes = new int[]{R.drawable.share_wechat_green, R.drawable.share_moment_green, R.drawable.share_qq_green, R.drawable.share_qzone_green};
        for (int i = 0; i < iconCount; i++) {
            ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.image, null);
            imageView.setOnClickListener(onClickListener);
            imageView.setLayoutParams(imageLayoutParams);
            // The tag is the icon's position; the drawableRes order must match the branches in
            // onClickListener.
            imageView.setTag(i);
            imageView.setImageResource(drawableRes[i]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewList.add(imageView);
        }

        int dividerSize = getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        ViewUtils.addViews(context, container, imageViewList, imageLayoutParams.width, Gravity.CENTER, dividerSize, dividerSize);
    }

    /**
     * Renders the code at half the screen width with the worker logo at an eighth of that, e.g.
     * 540px and 67px on a 1080px screen. A WriterException or a null bitmap leaves the image view
     * unchanged.
     */
    private void qrCode(String content) {
        testLog("qrcode: " + content);
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mScreenWidth = dm.widthPixels;
            int halfWidth = mScreenWidth / 2;
            int emblemSize = halfWidth / 8;
            Bitmap emblem = getBitmapFromResource(R.drawable.logo_worker, emblemSize);
            Bitmap codeBitmap = UrlUtil.createQRCode(content, halfWidth, emblem);
            if (codeBitmap != null) {
                ImageView qrCodeImg = (ImageView) findViewById(R.id.image_code);
                qrCodeImg.setImageBitmap(codeBitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shares to QQ with the app name as the title, linked to the long shareUrl, and the
     * share_present text as the body.
     */
    private void shareToQQ() {
        //设置分享内容
        Platform.ShareParams sp = new Platform.ShareParams();
        String title = getString(R.string.app_name);
        sp.setTitle(title);
        sp.setTitleUrl(shareUrl); // 标题的超链接
        String text = getString(R.string.share_present);
        sp.setText(text);
        sp.setImageUrl("http://images.example/ic_launcher.png");
        sp.setShareType(2);
        //通过ShareSDK实例化要分享的平台
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        //ShareSDK会自动呼起相应平台，并分享
        qq.share(sp);
    }

    /**
     * Builds the same parameters as shareToQQ but sends them to the Qzone platform.
     */
    private void shareToQzone() {
        //设置分享内容
        Platform.ShareParams sp = new Platform.ShareParams();
        String title = getString(R.string.app_name);
        sp.setTitle(title);
        sp.setTitleUrl(shareUrl); // 标题的超链接
        String text = getString(R.string.share_present);
        sp.setText(text);
        sp.setImageUrl("http://images.example/ic_launcher.png");
        sp.setShareType(2);
        //通过ShareSDK实例化要分享的平台
        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        //ShareSDK会自动呼起相应平台，并分享
        qzone.share(sp);
    }

    /**
     * scene is the icon tag, 0 or 1; the title and body use the same string resource.
     */
    private void shareWechat(int scene) {
        String title = getString(R.string.share_order);
        String content = getString(R.string.share_order);
        shareToWechat(title, content, shareUrl, scene);
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Icons carry the id R.id.image from their layout, and the send button carries
            // R.id.click_action; any other view is ignored.
            if (R.id.image == v.getId()) {
                Integer index = (Integer) v.getTag();
                if (index == 0) {
                    shareWechat(0);
                } else if (index == 1) {
                    shareWechat(1);
                } else if (index == 2) {
                    shareToQQ();
                } else if (index == 3) {
                    shareToQzone();
                }
            } else if (R.id.click_action == v.getId()) {
                EditText editText = (EditText) findViewById(R.id.input_phone);
                String phone = editText.getText().toString();
                // An invalid number stops here with a toast, so no dialog is shown and no request
                // is sent.
                if (!StringUtils.checkPhoneNo(phone)) {
                    toast("手机号不合法");
                } else {
                    // recommendResponse closes this dialog in both of its branches.
                    showProgressDialog();
                    shareViewModel.recommendWorker(phone, recommendResponse);
                }
            }
        }
    };

    /**
     * Reports the server's outcome: a fixed success toast, or the error text passed back on
     * failure. The phone field is left as typed either way.
     */
    private FetchDataListener recommendResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            toast("推荐成功");
        }

        @Override
        public void onFailure(String errorDescribe) {
            dismissProgressDialog();
            toast(errorDescribe);
        }
    };
}
