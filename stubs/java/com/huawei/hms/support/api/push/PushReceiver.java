// Stand-in for HMS's PushReceiver: turns these broadcasts into its callbacks:
// "com.huawei.android.push.intent.REGISTRATION" (extra "device_token") -> onToken;
// "com.huawei.android.push.intent.RECEIVE" (extra "msg": byte[] or String) -> onPushMsg;
// "com.huawei.android.push.intent.CLICK" (extra "event": an Event name, default NOTIFICATION_OPENED) -> onEvent;
// "com.huawei.intent.action.PUSH_STATE" (extra "pushState": boolean) -> onPushState. Extras go on as the Bundle.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String EXTRA_TOKEN = "device_token";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_REGISTRATION.equals(action)) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            onToken(context, token == null ? "" : token, extras);
        } else if (ACTION_RECEIVE.equals(action)) {
            byte[] msg = intent.getByteArrayExtra("msg");
            if (msg == null) {
                String s = intent.getStringExtra("msg");
                msg = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            }
            onPushMsg(context, msg, extras);
        } else if (ACTION_CLICK.equals(action)) {
            String e = intent.getStringExtra("event");
            onEvent(context, e == null ? Event.NOTIFICATION_OPENED : Event.valueOf(e), extras);
        } else if (ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra("pushState", false));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
