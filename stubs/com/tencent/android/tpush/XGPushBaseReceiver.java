/*
 * Stand-in for the Tencent XG push SDK's receiver base class,
 * com.tencent.android.tpush.XGPushBaseReceiver. The real SDK delivers push events to the app as
 * broadcasts; this BroadcastReceiver turns those broadcasts into the callbacks a subclass
 * overrides. Nothing comes from a server: a run (or test) delivers an event by sending the
 * subclass (com.mitaza.doorbell.receiver.MessageReceiver, registered in the manifest for both
 * actions) one of these intents:
 *
 *   Text message -> onTextMessage
 *     action ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE"
 *     extras "title" (String), "content" (String), "custom_content" (String, JSON object, optional)
 *
 *   Feedback -> the other callbacks
 *     action ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK"
 *     extras "feedback_type" (int): 1 register (onRegisterResult, extra "token"),
 *            2 unregister (onUnregisterResult), 3 set tag / 4 delete tag (extra "tagName"),
 *            5 notification clicked or cleared (onNotifactionClickedResult, extra "action_type":
 *              XGPushClickedResult.NOTIFACTION_CLICKED_TYPE 0 or NOTIFACTION_DELETED_TYPE 2),
 *            6 notification shown (onNotifactionShowedResult);
 *            "errorCode" (int, default SUCCESS), and "title", "content", "custom_content" for 5 and 6.
 *
 * e.g. adb-style: am broadcast -a com.tencent.android.tpush.action.PUSH_MESSAGE
 *                 -n com.mitaza.doorbell/.receiver.MessageReceiver --es title T --es content C
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final int SUCCESS = 0;

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public static final int FEEDBACK_REGISTER = 1;
    public static final int FEEDBACK_UNREGISTER = 2;
    public static final int FEEDBACK_SET_TAG = 3;
    public static final int FEEDBACK_DELETE_TAG = 4;
    public static final int FEEDBACK_NOTIFACTION_CLICKED = 5;
    public static final int FEEDBACK_NOTIFACTION_SHOWED = 6;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String customContent = intent.getStringExtra("custom_content");
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(title, content, customContent));
        } else if (ACTION_FEEDBACK.equals(action)) {
            int errorCode = intent.getIntExtra("errorCode", SUCCESS);
            String tagName = intent.getStringExtra("tagName");
            switch (intent.getIntExtra("feedback_type", 0)) {
                case FEEDBACK_REGISTER:
                    onRegisterResult(context, errorCode,
                            new XGPushRegisterResult(intent.getStringExtra("token")));
                    break;
                case FEEDBACK_UNREGISTER:
                    onUnregisterResult(context, errorCode);
                    break;
                case FEEDBACK_SET_TAG:
                    onSetTagResult(context, errorCode, tagName);
                    break;
                case FEEDBACK_DELETE_TAG:
                    onDeleteTagResult(context, errorCode, tagName);
                    break;
                case FEEDBACK_NOTIFACTION_CLICKED:
                    onNotifactionClickedResult(context, new XGPushClickedResult(
                            intent.getIntExtra("action_type", XGPushClickedResult.NOTIFACTION_CLICKED_TYPE),
                            title, content, customContent));
                    break;
                case FEEDBACK_NOTIFACTION_SHOWED:
                    onNotifactionShowedResult(context, new XGPushShowedResult(title, content));
                    break;
                default:
                    break;
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
