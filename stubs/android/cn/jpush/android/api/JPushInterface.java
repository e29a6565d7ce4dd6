// Stand-in: replaces the JPush SDK's cn.jpush.android.api.JPushInterface. No push service is
// reached: init makes up a registration id, and pushes are the app's own broadcasts with the
// action and extras below.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * init gives the device a random registration id (kept in SharedPreferences, so it stays the same)
 * and broadcasts it to the app as ACTION_REGISTRATION_ID with EXTRA_REGISTRATION_ID. A custom
 * message reaches the app as ACTION_MESSAGE_RECEIVED with its text in EXTRA_MESSAGE.
 */
public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static final String PREFS = "cn.jpush.android.stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * The JPush SDK registers with JPush's servers and is given the id by them; this makes the id
     * up locally and broadcasts it at once.
     */
    public static void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            preferences.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        Intent intent = new Intent(ACTION_REGISTRATION_ID);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        context.sendBroadcast(intent);
    }
}
