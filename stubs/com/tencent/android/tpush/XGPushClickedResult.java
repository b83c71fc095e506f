/*
 * Stand-in for the Tencent XG push SDK's notification action result,
 * com.tencent.android.tpush.XGPushClickedResult: what the user did with a shown notification.
 * XGPushBaseReceiver builds it from the extras of a FEEDBACK broadcast.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
    /** The notification was opened. */
    public static final int NOTIFACTION_CLICKED_TYPE = 0;
    /** The notification was cleared. */
    public static final int NOTIFACTION_DELETED_TYPE = 2;

    private final int actionType;
    private final String title;
    private final String content;
    private final String customContent;

    public XGPushClickedResult(int actionType, String title, String content, String customContent) {
        this.actionType = actionType;
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public int getActionType() {
        return actionType;
    }

    /** The notification's custom key-values as a JSON object string, or null. */
    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [actionType=" + actionType + ", title=" + title
                + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
