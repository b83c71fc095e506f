/*
 * Stand-in for the Tencent XG push SDK's "notification shown" result,
 * com.tencent.android.tpush.XGPushShowedResult. XGPushBaseReceiver builds it from the extras of a
 * FEEDBACK broadcast.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
    private final String title;
    private final String content;

    public XGPushShowedResult(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [title=" + title + ", content=" + content + "]";
    }
}
