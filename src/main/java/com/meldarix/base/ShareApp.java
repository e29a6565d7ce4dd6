/*
 * Maps each share target to the name passed to ShareSDK.getPlatform and the package checked for
 * installation.
 */
package com.meldarix.base;

/**
 * The apps a share can go to: the ShareSDK platform name and the app's package.
 */
public enum ShareApp {
    wechat("Wechat", "com.tencent.mm"),
    /**
     * Same package as wechat: chats and moments live in one app, so the install check cannot tell
     * them apart.
     */
    wechat_moments("WechatMoments", "com.tencent.mm"),
    tencent_qq("QQ", "com.tencent.mobileqq"),
    weibo("SinaWeibo", "com.sina.weibo");

    private final String platformName;
    private final String packageName;

    ShareApp(String platformName, String packageName) {
        this.platformName = platformName;
        this.packageName = packageName;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getPackageName() {
        return packageName;
    }
}
