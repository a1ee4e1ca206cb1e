// Stand-in for the support library's ActivityCompat: the platform's Activity.requestPermissions and, through
// ContextCompat, Context.checkSelfPermission.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
