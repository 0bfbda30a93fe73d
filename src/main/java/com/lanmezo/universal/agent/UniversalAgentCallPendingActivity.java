/*
 * Shows a full-screen yes/no prompt, even over the lock screen, asking the agent to accept or
 * decline a guest that is ready, and reports the answer to UniversalSdk. pendingIntentFor builds
 * the launch intent with the ASK action and the GuestReady extra. onCreate rejects any other
 * action or extra by finishing at once. Accepting or declining calls the SDK and then finish, and
 * finish also cancels the guest-ready notification. broadcastFinish lets other code close an open
 * prompt for the same guest, matched through GuestReady.isSameAs.
 */
package com.lanmezo.universal.agent;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.WindowManager.LayoutParams;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.util.DisplayUtils;

/**
 * Handle guest messages when call is in pending state
 */
public class UniversalAgentCallPendingActivity extends AppCompatActivity {

    private static final IntentFilter FINISH_FILTER = new IntentFilter("UniversalAgentCallPendingActivity.FINISH");

    private Parcelable pendingData;

    /**
     * Closes this prompt only when both the stored and the broadcast data are GuestReady and
     * isSameAs reports them equal, so a finish for another guest leaves it open.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                Parcelable data = intent.getParcelableExtra("extra_data");
                if (pendingData instanceof GuestReady && data instanceof GuestReady) {
                    if (((GuestReady) pendingData).isSameAs(((GuestReady) data))) {
                        finish();
                    }
                }
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        cancelNotification();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any early return, so the unregister in onDestroy always has a matching
        // registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, FINISH_FILTER);
        Intent intent = getIntent();
        pendingData = intent.getParcelableExtra("extra_data");
        if (!(pendingData instanceof GuestReady)) {
            finish();
            return;
        }
        String action = intent.getAction();
        // A missing action becomes an empty string so that the switch, which throws on a null
        // string, falls to the default case and finishes.
        if (action == null) action = "";
        switch (action) {
            case "UniversalAgentCallPendingActivity.ASK":
                break;
            default:
                finish();
                return;
        }
        showOverLockScreen();
        if (this.pendingData instanceof GuestReady) {
            @StringRes int title = ReportStrings.universal_agent_notification_guest_ready_title;
            @StringRes int message = ReportStrings.universal_agent_notification_guest_ready_text;
            @StringRes int accept = ReportStrings.universal_agent_notification_guest_ready_accept;
            @StringRes int denied = ReportStrings.universal_agent_notification_guest_ready_deny;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(DisplayUtils.getIcon(this));
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptGuestReady();
                }
            });
            builder.setNegativeButton(denied, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    declineGuestReady();
                }
            });
            // After a button click finish has already run, so isFinishing stops a second call; any
            // other dismissal still closes the activity.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isFinishing()) {
                        return;
                    }
                    finish();
                }
            });
            // setCancelable(false) stops back and outside taps from cancelling the dialog; a
            // cancel from code is treated as a decline.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    declineGuestReady();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    private void showOverLockScreen() {
        // From API 27 these activity attributes replace the window flags used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            return;
        }
        // Older releases need window type and flags to show above the lock screen
        getWindow().setType(LayoutParams.TYPE_KEYGUARD_DIALOG);
        getWindow().addFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    private void declineGuestReady() {
        if (pendingData instanceof GuestReady) {
            UniversalSdk.getInstance().decline((GuestReady) pendingData);
        }
        finish();
    }

    private void acceptGuestReady() {
        if (pendingData instanceof GuestReady) {
            UniversalSdk.getInstance().accept((GuestReady) pendingData);
        }
        finish();
    }

    private void cancelNotification() {
        if (pendingData instanceof GuestReady) {
            UniversalNotification.GUEST_READY.cancel(this, pendingData);
        }
    }

    public static PendingIntent pendingIntentFor(Context context, GuestReady data) {
        return buildPendingIntent(context, data);
    }

    /**
     * Sends through the local broadcast manager with the same action as FINISH_FILTER, so only
     * receivers in this process, such as an open prompt, see it.
     */
    public static void broadcastFinish(Context context, Parcelable data) {
        Intent intent = new Intent("UniversalAgentCallPendingActivity.FINISH");
        intent.putExtra("extra_data", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static PendingIntent buildPendingIntent(Context context, Parcelable data) {
        Intent intent = new Intent(context, UniversalAgentCallPendingActivity.class);
        intent.setAction("UniversalAgentCallPendingActivity.ASK");
        // NEW_TASK lets a non-activity context start this activity, and NO_USER_ACTION keeps
        // onUserLeaveHint from firing on the activity being left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("extra_data", data);
        // With request code 0 and one fixed action, every prompt shares one PendingIntent.
        // UPDATE_CURRENT swaps in the newest guest's extra, and ONE_SHOT lets the intent fire only
        // once.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
