/*
 * Persists the logged-in member as one JSON string in XmlCache under the class name. save writes
 * the whole object, load reads and parses it, and loggedIn checks for a token. Setters change only
 * the in-memory copy until save is called.
 */
package com.meldarix.kuaixiu;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.litesuits.common.cache.CacheModel;
import com.litesuits.common.cache.XmlCache;

/**
 * The member using the app, as the login answer gives it (JSON), saved in XmlCache.
 */
public class User extends CacheModel {

    /**
     * The key is derived from the class name, so renaming or moving the class changes the key and
     * the saved user can no longer be found.
     */
    private static final String KEY = User.class.getName();

    private String token;
    private String mobile;
    private String nickname;
    private String avatarPath;
    private String localAvatarPath;
    private String shareCode;

    /**
     * The saved user, or a new empty one when none is saved; never null.
     */
    public static <T> T load(Class<T> cls) {
        // XmlCache must be initialised first, which KuaixiuApplication.onCreate does.
        String json = XmlCache.getInstance().getString(KEY);
        User user = null;
        if (!TextUtils.isEmpty(json)) {
            user = JSON.parseObject(json, User.class);
        }
        // Covers both cases, no saved text and text that parses to null, so callers never need a
        // null check.
        if (user == null) {
            user = new User();
        }
        // cls must be User or one of its supertypes, or the cast throws ClassCastException.
        return cls.cast(user);
    }

    @Override
    public <T> void save() {
        // Overwrites any earlier save, because the cache holds a single user under one key.
        XmlCache.getInstance().putString(KEY, JSON.toJSONString(this));
    }

    /**
     * True when a token is kept.
     */
    public boolean loggedIn() {
        return !TextUtils.isEmpty(token);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getLocalAvatarPath() {
        return localAvatarPath;
    }

    public void setLocalAvatarPath(String localAvatarPath) {
        this.localAvatarPath = localAvatarPath;
    }

    public String getShareCode() {
        return shareCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }
}
