/*
 * Ensures the required runtime permissions are granted before connecting. create skips this step
 * and returns a ConnectStep when they are already granted, and throws below Android M. onRun binds
 * the service and requests the permissions through PermissionsActivity. A grant moves on to
 * ConnectStep. A denial shows a toast, may open the app settings, then unbinds and fails with the
 * toast text.
 */
package com.lanmezo.universal.scenario.callstep;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.lanmezo.universal.ReportStrings;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.permission.PermissionChecker;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import java.util.Arrays;

import net.midanex.sdk.Rtcc;

public class PermissionsStep extends Step implements Step.StepInfoProvider {

    private final CallSession session;

    private PermissionsStep(CallSession session) {
        this.session = session;
    }


    @Override
    protected void onUnbind() {
        UniversalSdk.unregister(this);
    }

    @Override
    protected void onRun() {
        bindService();
        PermissionsActivity.PermissionCallback callback = new PermissionsActivity.PermissionCallback() {
            @Override
            protected void onGranted() {
                // A result that arrives after the step has left ACTIVE is dropped.
                if (!hasState(Step.StepState.ACTIVE)) {
                    return;
                }
                succeed(new ConnectStep(session));
            }

            @Override
            protected void onDenied(boolean neverAskAgainChecked) {
                if (!hasState(Step.StepState.ACTIVE)) {
                    return;
                }

                UniversalSdk.getLogger().warn("Required permissions denied!");

                Context context = UniversalSdk.getContext();

                CharSequence message = context.getText(ReportStrings.universal_permissions_required_to_start);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // When the user chose never to be asked again, the app details settings screen is
                // opened so the permissions can be granted by hand. The NEW_TASK flag lets
                // startActivity work from a context that may not be an Activity.
                if (neverAskAgainChecked) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);

                    context.startActivity(intent);
                }

                unbindService();
                // The failure message is the same text shown in the toast.
                failWithMessage(message.toString());
            }
        };
        PermissionsActivity.request(Rtcc.instance().context(), callback, PermissionChecker.REQUIRED_PERMISSIONS);
    }

    static Step create(CallSession session) {
        // We assert permissions on Marshmallow. Marshmallow is minimal version to support permissions.
        if (PermissionChecker.hasPermissions(Rtcc.instance().context())) {
            return new ConnectStep(session);
        }
        // Below M, missing permissions cannot be requested at runtime, so creating the step throws
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new AssertionError("Permissions required to start Universal SDK: " + Arrays.toString(PermissionChecker.REQUIRED_PERMISSIONS));
        }
        return new PermissionsStep(session);
    }

    @Override
    public CallSession getInfo() {
        return session;
    }

    @Override
    protected void onAttach(Scenario scenario) {
        UniversalSdk.register(this);
    }
}
