package com.meldarix.kuaixiu.push;

import com.alibaba.fastjson.JSON;
import com.litesuits.common.cache.XmlCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Push message kept as a JSON list under KEY in XmlCache; UNREAD_FLAG set to true means unread
 * messages exist.
 */
public class PushMessage implements Serializable {

    private static final String KEY = "PUSH_MESSAGE";
    private static final String UNREAD_FLAG = "PUSH_MESSAGE_READ_FLAG";

    private static final String REGISTRATION_ID = "PUSH_MESSAGE_REGISTRATION_ID";

    public long id;
    public String masterName;
    public long orderId;
    public long messageId;
    public String code;
    public String title;
    public String content;
    public long date;
    public String status;
    public boolean hasNew;
    public boolean used;
    public String type;

    public boolean isCoupon() {
        return type.equalsIgnoreCase(MessageType.COUPON.name());
    }

    public boolean isOrder() {
        return type.equalsIgnoreCase(MessageType.ORDER.name());
    }

    /**
     * Returns stored messages newest first, or an empty list when nothing is stored. Every call
     * also clears UNREAD_FLAG, so reading marks everything read.
     */
    public static List<PushMessage> getAll() {
        String messageString = XmlCache.getInstance().getString(KEY);
        List<PushMessage> list = new ArrayList<>();
        if (messageString != null) {
            list.addAll(JSON.parseArray(messageString, PushMessage.class));
            // newest first
            Collections.sort(list, new Comparator<PushMessage>() {
                @Override
                public int compare(PushMessage lhs, PushMessage rhs) {
                    // Sorts by date, newest first; comparing instead of subtracting avoids
                    // overflow on long dates.
                    return rhs.date < lhs.date ? -1 : (rhs.date == lhs.date ? 0 : 1);
                }
            });
        }
        XmlCache.getInstance().putBoolean(UNREAD_FLAG, false);
        return list;
    }

    /**
     * Returns true only when no stored message has the same messageId. A new message is stored and
     * sets UNREAD_FLAG again after getAll cleared it.
     */
    public static boolean save(PushMessage pushMessage) {
        boolean unread = hasUnread();
        List<PushMessage> list = getAll();

        int index = list.indexOf(pushMessage);
        boolean isNew;
        if (index > -1) {
            list.set(index, pushMessage);
            isNew = false;
            // The replaced entry is written back, and the unread flag that getAll cleared is kept.
            XmlCache.getInstance().putString(KEY, JSON.toJSONString(list));
            XmlCache.getInstance().putBoolean(UNREAD_FLAG, unread);
        } else {
            list.add(pushMessage);
            isNew = true;
            String messageString = JSON.toJSONString(list);
            XmlCache.getInstance().putString(KEY, messageString);
            XmlCache.getInstance().putBoolean(UNREAD_FLAG, true);
        }

        return isNew;
    }

    public static void clear() {
        List<PushMessage> list = new ArrayList<>();
        String messageString = JSON.toJSONString(list);
        XmlCache.getInstance().putString(KEY, messageString);
        XmlCache.getInstance().putBoolean(UNREAD_FLAG, false);
    }

    /**
     * Stores the value as given: passing true makes hasUnread return true.
     */
    public static void setUnread(boolean unread) {
        XmlCache.getInstance().putBoolean(UNREAD_FLAG, unread);

    }

    public static boolean hasUnread() {
        return XmlCache.getInstance().getBoolean(UNREAD_FLAG);
    }

    public static void saveRegistrationId(String id) {
        XmlCache.getInstance().putString(REGISTRATION_ID, id);
    }

    public static String getRegistrationId() {
        return XmlCache.getInstance().getString(REGISTRATION_ID);
    }


    /**
     * Identity is messageId alone; save relies on this to find an existing entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PushMessage message = (PushMessage) o;

        if (messageId != message.messageId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (messageId ^ (messageId >>> 32));
    }

    private enum MessageType {
        SYSTEM,
        COUPON,
        INCOME,
        ORDER
    }
}
