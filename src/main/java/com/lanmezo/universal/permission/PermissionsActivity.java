package com.lanmezo.universal.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for runtime permissions on behalf of code that has no activity (it may be started
 * from the application context). The callback travels in the Intent and is answered once, with
 * granted when every permission was given, else with denied, telling whether "never ask again"
 * was checked for a refused one. The screen has no content of its own and finishes on the answer.
 */
public class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String EXTRA_CALLBACK = "com.lanmezo.universal.permission.CALLBACK";
    private static final String EXTRA_PERMISSIONS = "com.lanmezo.universal.permission.PERMISSIONS";
    private static final int REQUEST_CODE = 1;
    private static final int GRANTED = 1;
    private static final int DENIED = 0;
    private static final String NEVER_ASK_AGAIN = "neverAskAgain";

    // Outside this process the callback arrives as a plain ResultReceiver that forwards to it.
    private ResultReceiver callback;

    public static void request(Context context, PermissionCallback callback, String... permissions) {
        final Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(EXTRA_CALLBACK, callback);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = getIntent().getParcelableExtra(EXTRA_CALLBACK);
        // After a re-creation the request is still pending; it is not asked twice.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        boolean neverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // Refused without the rationale being offered any more: the system dialog will
                // not be shown again.
                neverAskAgain |= !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            }
        }
        if (callback != null) {
            final Bundle data = new Bundle();
            data.putBoolean(NEVER_ASK_AGAIN, neverAskAgain);
            callback.send(granted ? GRANTED : DENIED, data);
        }
        finish();
    }

    /**
     * Answers on the handler's thread, the main thread when none is given.
     */
    public abstract static class PermissionCallback extends ResultReceiver {

        public PermissionCallback() {
            this(new Handler(Looper.getMainLooper()));
        }

        public PermissionCallback(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == GRANTED) {
                onGranted();
            } else {
                onDenied(resultData != null && resultData.getBoolean(NEVER_ASK_AGAIN));
            }
        }

        protected abstract void onGranted();

        protected abstract void onDenied(boolean neverAskAgainChecked);
    }
}
