// Stand-in for JPush's JPushInterface: there is no push service here, so init and setAlias only log. The constants are
// the broadcast action and extra that JpushReceiver reads (the manifest registers it for that action).
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void init(Context context) {
        Log.i("JPush", "init (stand-in, no push service)");
    }

    public static void setAlias(Context context, String alias, Object callback) {
        Log.i("JPush", "setAlias " + alias + " (stand-in)");
    }
}
