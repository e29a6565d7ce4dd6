/*
 * Resolves the device id in steps: the secure settings value wins whenever it is non-empty, and
 * only when it is empty does the code fall back to the cache.
 */
package com.litesuits.common.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.litesuits.common.cache.XmlCache;

import java.util.UUID;

/**
 * The device id sent at login. Reading the IMEI needs a privilege apps no longer get, so this is
 * the Android id, or else a random id saved on first use.
 */
public class TelephoneUtil {

    private static final String KEY_DEVICE_ID = "com.litesuits.common.utils.TelephoneUtil.DEVICE_ID";

    public static String getIMEI(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // isEmpty treats both null and an empty string as missing.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        // The UUID below is written under this same key, so later calls that reach this fallback
        // find it instead of making a new one.
        id = XmlCache.getInstance().getString(KEY_DEVICE_ID);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            XmlCache.getInstance().putString(KEY_DEVICE_ID, id);
        }
        return id;
    }
}
