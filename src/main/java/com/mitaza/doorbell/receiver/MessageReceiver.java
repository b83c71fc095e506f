/*
 * Handles callbacks from the Tencent XG push service. Most callbacks build a status string and
 * write it to the debug log. onTextMessage is the only one with a visible effect: it posts a
 * system notification built from the message's title and content. Both the text-message and click
 * callbacks parse the optional custom content as a JSON object and log only the value under "key".
 * Texts passed to show go nowhere, because show has an empty body.
 */
package com.mitaza.doorbell.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.mitaza.doorbell.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
    /**
     * Log tag shared by the callbacks, except the click handler's final log, which uses "CC".
     */
    public static final String LogTag = "TPushReceiver";

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        // A null context skips logging entirely. The tag name is quoted in the message so that
        // empty or space-padded names stay visible.
        if (context != null) {
            String tDid;
            if (errorCode == XGPushBaseReceiver.SUCCESS) {
                tDid = "\""+tagName+"\"删除成功";
            } else {
                tDid = "\""+tagName+"\"删除失败,错误码：" + errorCode;
            }
            Log.d(LogTag, tDid);
        }
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        // Stays empty unless the action type is the deleted-notification type, so the log and show
        // below usually receive an empty string.
        String text = "";
        if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
            // 通知被清除
            text = "通知被清除 :" + message;
        } else if (message.getActionType() == 1) {
        	System.out.println("aaaaaaaaaaaaaaaaaaaa");
        }

        // 获取自定义key-value
        String customMessage = message.getCustomContent();
        // A null or empty custom content skips parsing. Malformed JSON is printed and swallowed,
        // so the callback still finishes. A missing or JSON-null "key" logs nothing.
        if (customMessage != null && customMessage.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customMessage);
                // key为前台配置的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("CC", text);
        show(context, text);
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        // Both checks return before building text, so a failed registration with a null result
        // object is not logged.
        if (context == null || message == null) {
            return;
        }
        String text;
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            // The token is read only on success and appended after the result object's own string
            // form.
            String token = message.getToken();
            text = message + "注册成功" + token;
        } else {
            text = message + "注册失败，错误码：" + errorCode;
        }
        System.out.println("onRegisterResult =="+text);
        Log.d(LogTag, text);
        show(context, text);
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context != null) {
            String tDid;
            if (errorCode == XGPushBaseReceiver.SUCCESS) {
                tDid = "\""+tagName+"\"设置成功";
            } else {
                tDid = "\""+tagName+"\"设置失败,错误码：" + errorCode;
            }
            Log.d(LogTag, tDid);
        }
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
    	String text = "收到消息:" + message.toString();
		Bitmap btm = BitmapFactory.decodeResource(context.getResources(), 
				R.mipmap.app_icon);
		// The chained setters return the base builder type, so the result is cast back to this
		// Builder. setAutoCancel removes the notification when the user taps it.
		NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.app_icon).setLargeIcon(btm)
				.setContentTitle(message.getTitle())
				.setContentText(message.getContent()).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Every message uses notification id 0, so a new message replaces the one still showing
		// instead of stacking.
		mNotificationManager.notify(0, mBuilder.build());
		
		// 获取自定义key-value
        String customContent = message.getCustomContent();
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // key为前台配置的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called with status text by the click and register callbacks, but the empty body discards it.
     */
    private void show(Context context, String text) {
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        // Unlike the register callback, this result is only logged and not passed to show.
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d(LogTag, text);

    }




}
