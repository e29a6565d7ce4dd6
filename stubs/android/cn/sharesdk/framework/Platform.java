// Stand-in: replaces ShareSDK's cn.sharesdk.framework.Platform (and its ShareParams).
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * A share target. share hands the title, the text and the link (url, else title url) to
 * Android's share sheet (ACTION_SEND in a chooser). The image url and share type are kept but
 * a plain-text share does not carry them.
 */
public class Platform {

    private final Context context;

    Platform(Context context) {
        this.context = context;
    }

    /**
     * ShareSDK sends to the named platform's client or API and reports through a listener; this
     * always opens Android's share sheet.
     */
    public void share(ShareParams params) {
        String link = !TextUtils.isEmpty(params.url) ? params.url : params.titleUrl;
        String text = params.text == null ? "" : params.text;
        if (!TextUtils.isEmpty(link)) {
            text = text + "\n" + link;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, params.title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String url;
        private String text;
        private String imageUrl;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        /**
         * The link of a WeChat share.
         */
        public void setUrl(String url) {
            this.url = url;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
