/*
 * Keeps one persisted boolean in XmlCache that marks whether the order list needs reloading.
 * refresh writes it and isNeedRefresh reads it without resetting it, so a caller must clear it
 * itself.
 */
package com.meldarix.kuaixiu.util;

import com.litesuits.common.cache.XmlCache;

public final class OrderListUtil {

    private static final String PREF_KEY = "com.meldarix.kuaixiu.Pref.Order_List_Refresh";

    private OrderListUtil() {
    }

    public static void refresh(boolean refresh) {
        XmlCache.getInstance().putBoolean(PREF_KEY, refresh);
    }

    public static boolean isNeedRefresh() {
        return XmlCache.getInstance().getBoolean(PREF_KEY);
    }

}
