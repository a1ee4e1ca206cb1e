// Stand-in for HMS's HuaweiPush: getToken makes a token (random, kept per install in shared preferences), sends it to
// the app's own PushReceiver as the broadcast "com.huawei.android.push.intent.REGISTRATION" (extra "device_token"),
// and gives it to the result callback.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.UUID;

public class HuaweiPush {
    public static final HuaweiPush HuaweiPushApi = new HuaweiPush();

    public PendingResult<TokenResult> getToken(HuaweiApiClient client) {
        Context context = client.getContext();
        SharedPreferences sp = context.getSharedPreferences("hms_push_stub", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).apply();
        }
        context.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION)
                .setPackage(context.getPackageName()).putExtra(PushReceiver.EXTRA_TOKEN, token));
        return new PendingResult<>(new TokenResult(token));
    }
}
