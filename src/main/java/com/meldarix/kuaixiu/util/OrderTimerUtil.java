/*
 * Persists a JSON list of Timer entries under one XmlCache key, each pairing an order sn with the
 * time it was first saved. saveOrderTime adds an entry stamped with the current time, getOrderTime
 * looks one up with a fallback, and removeOrderTime or removeAll drop entries. Each call re-reads
 * and rewrites the whole list.
 */
package com.meldarix.kuaixiu.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.litesuits.common.cache.XmlCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理订单倒计时
 */

public final class OrderTimerUtil {

    private static final String PREF_KEY = "com.meldarix.kuaixiu.Pref.Order_Timer";

    private OrderTimerUtil() {
    }

    /**
     * Returns the stored time for sn, or timestamp when nothing is stored or nothing matches. The
     * loop does not stop early, so if the list held several entries for sn, the last one would
     * win.
     */
    public static long getOrderTime(String sn, long timestamp) {
        String jsonString = XmlCache.getInstance().getString(PREF_KEY);
        long time = timestamp;
        if (!TextUtils.isEmpty(jsonString)) {
            List<Timer> originList = JSON.parseArray(jsonString, Timer.class);
            for (Timer t : originList) {
                if (t.sn.equals(sn))
                    time = t.time;
            }
        }
        return time;
    }

    public static void saveOrderTime(String sn) {
        String jsonString = XmlCache.getInstance().getString(PREF_KEY);
        List<Timer> list = new ArrayList<>();
        if (!TextUtils.isEmpty(jsonString)) {
            List<Timer> originList = JSON.parseArray(jsonString, Timer.class);
            list.addAll(originList);
        }

        Timer t = new Timer();
        t.sn = sn;
        t.time = System.currentTimeMillis();
        // Because Timer equality checks only sn, an existing entry keeps its first time. For
        // example, saving "A" at 1000 and again at 5000 leaves 1000 stored, so the countdown is
        // not restarted.
        if (!list.contains(t))
            list.add(t);

        jsonString = JSON.toJSONString(list);
        XmlCache.getInstance().putString(PREF_KEY, jsonString);
    }

    public static void removeOrderTime(String sn) {
        String jsonString = XmlCache.getInstance().getString(PREF_KEY);
        Timer t = new Timer();
        t.sn = sn;
        // The key is only rewritten when something is stored. The empty string that removeAll
        // writes counts as nothing here.
        if (!TextUtils.isEmpty(jsonString)) {
            List<Timer> originList = JSON.parseArray(jsonString, Timer.class);
            if (originList.contains(t)) {
                originList.remove(t);
            }
            jsonString = JSON.toJSONString(originList);
            XmlCache.getInstance().putString(PREF_KEY, jsonString);
        }
    }

    public static void removeAll() {
        XmlCache.getInstance().putString(PREF_KEY, "");
    }

    /**
     * equals and hashCode use sn alone and ignore time, so contains and remove match entries by
     * order sn only.
     */
    public static class Timer implements Serializable {

        public String sn;
        public long time;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Timer timer = (Timer) o;

            if (sn != null ? !sn.equals(timer.sn) : timer.sn != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return sn != null ? sn.hashCode() : 0;
        }
    }
}
