/*
 * Stand-in for the JPush (Jiguang) push SDK's entry point, cn.jpush.android.api.JPushInterface.
 * Nothing leaves the machine: the registration id that the push service would hand out is made
 * here once per install (kept in the app's shared preferences) and answered from there.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    private static final String PREFS = "standin_jpush";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * Registers this install with the push service: makes its registration id if it has none.
     */
    public static void init(Context context) {
        getRegistrationID(context);
    }

    /**
     * Returns this install's registration id, registering first if that has not happened yet.
     */
    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            // A JPush registration id is a short hex string.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        return id;
    }
}
