// Stand-in for AndPermission's own permission screen: an activity with no view of its own that asks the system for
// the permissions in its extra, then hands the user's answer back to the AndPermission request that opened it.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.os.Bundle;

public class PermissionActivity extends Activity {
    static final String PERMISSIONS = "permissions";
    /** The request waiting for the user's answer. */
    static AndPermission pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AndPermission request = pending;
        pending = null;
        finish();
        if (request != null) request.deliver(this);
    }
}
