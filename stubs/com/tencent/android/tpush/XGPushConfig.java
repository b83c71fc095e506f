/*
 * Stand-in for the Tencent XG push SDK's configuration class, com.tencent.android.tpush.XGPushConfig.
 * Nothing leaves the machine: the device token that XG would hand out is made here once per install
 * (kept in the app's shared preferences) and answered from there.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushConfig {
    private static final String PREFS = "standin_xgpush";
    private static final String KEY_TOKEN = "token";

    /**
     * Returns this install's XG device token, making it on first use.
     */
    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // An XG token is a 40-character hex string.
            token = (UUID.randomUUID().toString() + UUID.randomUUID().toString())
                    .replace("-", "").substring(0, 40);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
