// Stand-in: replaces ShareSDK's cn.sharesdk.framework.ShareSDK. Every platform shares through
// Android's share sheet.
package cn.sharesdk.framework;

import android.content.Context;

/**
 * Keeps the context the platforms start the share sheet from.
 */
public class ShareSDK {

    private static Context context;

    public static void initSDK(Context context) {
        ShareSDK.context = context.getApplicationContext();
    }

    /**
     * Any platform name ("Wechat", "WechatMoments", "QQ", "QZone", "SinaWeibo") gives a platform
     * that shares through the share sheet.
     */
    public static Platform getPlatform(String name) {
        // Name ignored; ShareSDK returns that platform's own subclass.
        return new Platform(context);
    }
}
