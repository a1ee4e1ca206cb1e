// Stand-in for MiPush's MiPushClient: there is no push service here, so these only log.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Unlike MiPush, no registration result ever reaches the app's PushMessageReceiver here.
 */
public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPush", "registerPush " + appId + " (stand-in)");
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        Log.i("MiPush", "setUserAccount " + userAccount + " (stand-in)");
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        Log.i("MiPush", "unsetUserAccount " + userAccount + " (stand-in)");
    }
}
