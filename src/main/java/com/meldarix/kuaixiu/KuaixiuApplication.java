/*
 * Runs once per process, before any screen. It stores itself in the static instance and then sets
 * up XmlCache, the image loader, ShareSDK and JPush.
 */
package com.meldarix.kuaixiu;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.litesuits.common.cache.XmlCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: keeps the process-wide instance and initialises the cache, the image loader,
 * sharing and push.
 */
public class KuaixiuApplication extends Application {

    public static KuaixiuApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because static users such as Constant.TestData read instance and would get
        // null before this point.
        instance = this;
        XmlCache.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        ShareSDK.initSDK(this);
        JPushInterface.init(this);
    }
}
