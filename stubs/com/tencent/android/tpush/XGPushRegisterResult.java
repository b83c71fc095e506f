/*
 * Stand-in for the Tencent XG push SDK's registration result,
 * com.tencent.android.tpush.XGPushRegisterResult. XGPushBaseReceiver builds it from the extras of a
 * FEEDBACK broadcast.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + token + "]";
    }
}
