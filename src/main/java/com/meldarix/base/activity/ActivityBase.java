/*
 * Gives every screen shared behaviour: lifecycle hooks keep active and the progress dialog in
 * step, title bar helpers route clicks to overridable methods, and picture requests park their
 * callbacks in fields until onActivityResult hands back a camera file, an album Uri or a decoded
 * crop. Navigation goes through one Go instance and sharing reads ShareApp. Most helpers find
 * views by fixed ids, so the layout must contain them first.
 */
package com.meldarix.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galletor.kuaixiu.BuildConfig;
import cn.galletor.kuaixiu.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.litesuits.common.utils.AppUtil;
import com.meldarix.base.ShareApp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Base of every screen: the title bar of layout include_title_bar, navigation through {@link Go},
 * the progress and confirm dialogs, toasts, image loading with Universal Image Loader, picture
 * choosing and cropping, and sharing through ShareSDK.
 */
public class ActivityBase extends Activity {

    /**
     * Codes handled in onActivityResult here; a subclass starting its own activities for result
     * should use other values, because any result with these codes still reaches the camera, album
     * or crop handling when it calls super.
     */
    private static final int REQUEST_CAMERA = 7001;
    private static final int REQUEST_ALBUM = 7002;
    private static final int REQUEST_CROP = 7003;

    /**
     * Built once and shared by all screens: the placeholder shows while loading, for an empty
     * address and on failure, and images are cached in memory and on disk.
     */
    private static final DisplayImageOptions AVATAR_OPTIONS = options(R.drawable.pic_loading_avatar)
            .build();
    private static final DisplayImageOptions IMAGE_OPTIONS = options(R.drawable.pic_loading)
            .build();
    /**
     * Big and long images decode with ImageScaleType.EXACTLY rather than the default scale type.
     */
    private static final DisplayImageOptions BIG_IMAGE_OPTIONS = options(R.drawable.pic_loading)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();
    private static final DisplayImageOptions LONG_IMAGE_OPTIONS = options(R.drawable.pic_loading_long)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    /**
     * This activity, for the places that need a Context.
     */
    protected ActivityBase context = this;
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread whichever thread posts
     * it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause.
     */
    protected boolean active;
    /**
     * One Go per activity; each chain should start with name, which replaces the intent left by
     * the last chain.
     */
    protected Go go = new Go();
    /**
     * What a screen's {@link #share(ShareApp)} shares.
     */
    protected ShareContent shareContent;

    private ProgressDialog progressDialog;
    /**
     * imageCallBack and cameraUri are set by showPictureMethodDialog, cropFile and
     * cropImageCallBack by cropImage, and all are read in onActivityResult; a newer call replaces
     * the older values.
     */
    private ImageCallBack imageCallBack;
    private Uri cameraUri;
    private File cropFile;
    private CropImageCallBack cropImageCallBack;

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    // ---- title bar ----

    /**
     * Sets the title of the included title bar and binds its back button. Call it after
     * setContentView.
     */
    public void setTitleBar(String title) {
        setTitleBar(title, null);
    }

    /**
     * Like {@link #setTitleBar(String)}, with a right text action that calls
     * {@link #onRightActionPressed()}. A null text leaves the action hidden.
     */
    public void setTitleBar(String title, String rightText) {
        // These ids come from include_title_bar; without it in the layout findViewById returns
        // null and this line throws.
        TextView titleView = (TextView) findViewById(R.id.title_bar_title);
        titleView.setText(title);
        // Back goes through onLeftActionPressed, which finishes by default, so a screen can
        // override it to intercept the press.
        findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftActionPressed();
            }
        });
        TextView action = (TextView) findViewById(R.id.title_bar_text_action);
        // Calling again with null hides an action shown earlier, but its earlier listener stays
        // attached.
        if (rightText != null) {
            action.setText(rightText);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightActionPressed();
                }
            });
        } else {
            action.setVisibility(View.GONE);
        }
    }

    protected void onLeftActionPressed() {
        finish();
    }

    /**
     * Does nothing by default; screens with a right action override it.
     */
    protected void onRightActionPressed() {
    }

    /**
     * Shows and enables, or hides and disables, the right text action.
     */
    public void showRightAction(boolean show) {
        View action = findViewById(R.id.title_bar_text_action);
        action.setVisibility(show ? View.VISIBLE : View.GONE);
        // disableRightAction leaves the action visible but disabled; showRightAction(true) is what
        // enables it again.
        action.setEnabled(show);
    }

    public void disableRightAction() {
        findViewById(R.id.title_bar_text_action).setEnabled(false);
    }

    public void showTitleDivider() {
        findViewById(R.id.title_bar_divider).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the screen's view with id content.
     */
    public void hideContent() {
        findViewById(R.id.content).setVisibility(View.GONE);
    }

    public void showContent() {
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    // ---- dialogs and messages ----

    public void showProgressDialog() {
        // A finishing activity gets no dialog, since showing one on a window that is going away
        // can fail.
        if (isFinishing()) {
            return;
        }
        // Created once and reused; the isShowing check stops repeated calls from showing it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍候…");
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Does nothing when the dialog was never made or is already hidden, so callers need not
        // track its state.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a short toast; an empty text (such as the failure text of code 304) shows nothing.
     */
    public void toast(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks to confirm text; callBack runs on yes.
     */
    public void notice(final CallBack callBack, String text) {
        // The cancel button has no listener, so it only closes the dialog; callBack runs on the
        // main thread from the click.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.call();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Asks to confirm text, then opens the dialer with phone.
     */
    public void dial(final String phone, String text) {
        notice(new CallBack() {
            @Override
            public void call() {
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            }
        }, text);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // With nothing focused, the decor view supplies the window token so the keyboard of this
        // window is still hidden.
        View view = focus != null ? focus : getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Logs msg in debug builds only.
     */
    public void testLog(String msg) {
        if (BuildConfig.DEBUG) {
            // The tag is the runtime subclass's simple name, so each screen logs under its own
            // name.
            Log.d(getClass().getSimpleName(), msg);
        }
    }

    /**
     * Opens an SMS app with text as the body and no recipient.
     */
    public void sendSMS(String text) {
        // smsto: with no number lets the user choose the recipient; sms_body fills in the text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        startActivity(intent);
    }

    // ---- text helpers ----

    public void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * CharSequence keeps spans such as styled text.
     */
    public void setText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * The int is read as a string resource id, so a number meant for display must be turned into
     * text first.
     */
    public void setText(int id, int stringRes) {
        ((TextView) findViewById(id)).setText(stringRes);
    }

    /**
     * The trimmed text of the TextView (or EditText) id.
     */
    public String getInput(int id) {
        // The view must be a TextView or a subclass; a field of only spaces gives an empty string.
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    /**
     * The amount with two decimals and no unit: 12.5 gives "12.50".
     */
    public String money(double amount) {
        // BigDecimal.valueOf goes through the double's shortest decimal form, so 2.345 rounds half
        // up to "2.35"; toPlainString never uses exponent notation.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The amount without needless decimals: 20.0 gives "20", 12.5 gives "12.5".
     */
    public String intMoney(double amount) {
        // Rounding comes first, so 3.456 gives "3.46"; stripping the zeros of 20.00 leaves a value
        // that prints as 2E+1 in toString, which toPlainString writes as "20".
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ---- images ----

    private static DisplayImageOptions.Builder options(int placeholder) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true);
    }

    public void loadAvatar(int imageViewId, String url) {
        // The id must name an ImageView, or the cast throws.
        loadAvatar((ImageView) findViewById(imageViewId), url);
    }

    public void loadAvatar(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, AVATAR_OPTIONS);
    }

    public void loadImage(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, IMAGE_OPTIONS);
    }

    public void loadBigImage(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, BIG_IMAGE_OPTIONS);
    }

    public void loadLongImage(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, LONG_IMAGE_OPTIONS);
    }

    /**
     * Keeps the picture list and the index of this view's picture in the view's tag.
     */
    public void setGalleryTag(View view, List<String> pictures, int index) {
        // Replaces any earlier tag on the view; readers cast getTag back to GalleryTag.
        view.setTag(new GalleryTag(pictures, index));
    }

    /**
     * The drawable res decoded and scaled to size x size pixels.
     */
    public Bitmap getBitmapFromResource(int res, int size) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        // Scales to a square whatever the source's aspect ratio, so a non-square drawable is
        // stretched.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * Offers the camera or the album; the chosen picture's Uri goes to callBack.
     */
    public void showPictureMethodDialog(ImageCallBack callBack) {
        // Kept until the result arrives; it is called only when the picker returns RESULT_OK.
        imageCallBack = callBack;
        new AlertDialog.Builder(this)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The external cache directory is null when shared storage is
                            // unavailable, so the internal cache is used then.
                            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
                            // The timestamp gives each capture its own file name.
                            cameraUri = Uri.fromFile(new File(dir, "camera_" + System.currentTimeMillis() + ".jpg"));
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT the camera writes to this file, so
                            // onActivityResult passes cameraUri on instead of reading the returned
                            // intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                            startForResult(intent, REQUEST_CAMERA);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startForResult(intent, REQUEST_ALBUM);
                        }
                    }
                })
                .show();
    }

    /**
     * Crops uri to a size x size square written to file; the decoded result goes to callBack.
     */
    public void cropImage(Uri uri, File file, int size, CropImageCallBack callBack) {
        cropFile = file;
        cropImageCallBack = callBack;
        // Parent directories are made so the crop app can write the file; a bare file name has no
        // parent to make.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // A 1:1 aspect with equal outputX and outputY asks for a size by size square; scale lets a
        // smaller source be enlarged to it.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        // return-data false with EXTRA_OUTPUT asks for the result in the file, which
        // onActivityResult decodes, instead of a bitmap inside the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startForResult(intent, REQUEST_CROP);
    }

    private void startForResult(Intent intent, int requestCode) {
        // A device with no app for the intent shows a toast instead of crashing with
        // ActivityNotFoundException.
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            toast("没有可用的应用");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick reaches no callback and clears nothing, so the fields keep their last
        // values.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            if (imageCallBack != null && cameraUri != null) {
                imageCallBack.onImage(cameraUri);
            }
        } else if (requestCode == REQUEST_ALBUM) {
            // Album results carry the chosen picture's Uri as the intent data; a result without
            // one is skipped.
            if (imageCallBack != null && data != null && data.getData() != null) {
                imageCallBack.onImage(data.getData());
            }
        } else if (requestCode == REQUEST_CROP) {
            if (cropImageCallBack != null && cropFile != null) {
                // Decoded at full size; decodeFile returns null for a missing or unreadable file,
                // and then the callback is not called.
                Bitmap bitmap = BitmapFactory.decodeFile(cropFile.getAbsolutePath());
                if (bitmap != null) {
                    cropImageCallBack.onResult(bitmap);
                }
            }
        }
    }

    // ---- sharing ----

    /**
     * Shares a web page to WeChat: scene 0 a chat, scene 1 the moments.
     */
    public void shareToWechat(String title, String content, String url, int scene) {
        // Any scene other than 1 shares to a chat.
        ShareApp app = scene == 1 ? ShareApp.wechat_moments : ShareApp.wechat;
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setText(content);
        sp.setTitleUrl(url);
        sp.setUrl(url);
        // 4: a web page share
        sp.setShareType(4);
        // The platform is looked up by the name in ShareApp; the share itself runs inside
        // ShareSDK.
        Platform platform = ShareSDK.getPlatform(app.getPlatformName());
        platform.share(sp);
    }

    /**
     * Shares when the app of shareApp is installed, otherwise says so.
     */
    public void checkAppInstall(ShareApp shareApp) {
        // The check goes by package name, so wechat and wechat_moments test the same app.
        if (AppUtil.appInstalledOrNot(shareApp.getPackageName(), this)) {
            share(shareApp);
        } else {
            toast("您的手机没有安装该应用");
        }
    }

    /**
     * A screen that shares overrides this with its own share; the base shares nothing, so a
     * screen whose override calls it still opens one share sheet.
     */
    protected void share(ShareApp shareApp) {
    }

    // ---- types ----

    /**
     * Builds an Intent for a screen and starts it: go.name(cls).param(key, value).go().
     */
    public class Go {

        /**
         * Set only by name; param before any name throws on the null intent, and after that every
         * chain reuses this field until name replaces it.
         */
        private Intent intent;

        public Go name(Class<?> cls) {
            intent = new Intent(ActivityBase.this, cls);
            return this;
        }

        /**
         * Values go in as Serializable extras, so the started screen reads them with
         * getSerializableExtra.
         */
        public Go param(String key, Serializable value) {
            intent.putExtra(key, value);
            return this;
        }

        public void go() {
            startActivity(intent);
        }

        public void goForResult(int requestCode) {
            // The result returns to this activity's onActivityResult with requestCode.
            startActivityForResult(intent, requestCode);
        }

        public void goAndFinishCurrent() {
            // This screen finishes right after starting the next, so back from the new screen
            // skips it.
            startActivity(intent);
            finish();
        }
    }

    /**
     * What a screen shares: the link and a picture address.
     */
    public static class ShareContent {
        /**
         * url is the shared link and path the picture address; both stay null until a screen sets
         * them.
         */
        public String url;
        public String path;
    }

    /**
     * Tag kept by {@link #setGalleryTag(View, List, int)}.
     */
    public static class GalleryTag {
        /**
         * The list is kept as passed, not copied, so later changes to it show through.
         */
        public final List<String> pictures;
        public final int index;

        public GalleryTag(List<String> pictures, int index) {
            this.pictures = pictures;
            this.index = index;
        }
    }

    public interface CallBack {
        /**
         * Called from the confirm button of notice and dial, on the main thread.
         */
        void call();
    }

    public interface ImageCallBack {
        /**
         * Receives a camera file Uri or an album content Uri, depending on the choice.
         */
        void onImage(Uri uri);
    }

    public interface CropImageCallBack {
        /**
         * Receives the cropped image decoded from the crop file.
         */
        void onResult(Bitmap bitmap);
    }
}
