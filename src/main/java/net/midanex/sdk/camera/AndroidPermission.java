/*
 * Maps each constant to an Android permission string and offers two lookups on it. getDescription
 * asks the PackageManager for the permission's description text and falls back to the raw
 * permission string when it finds none. isGranted checks whether the calling process holds the
 * permission.
 */
package net.midanex.sdk.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;

public enum AndroidPermission {
    INTERNET("android.permission.INTERNET"),
    CAMERA("android.permission.CAMERA"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    MODIFY_AUDIO_SETTINGS("android.permission.MODIFY_AUDIO_SETTINGS"),
    BLUETOOTH("android.permission.BLUETOOTH"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE");

    private final String permissionName;

    AndroidPermission(String permission) {
        this.permissionName = permission;
    }

    /**
     * For example, CAMERA yields the system's description of android.permission.CAMERA, or that
     * string itself when the platform has no entry or no description for it.
     */
    public String getDescription(Context appContext) {
        try {
            PackageManager pm = appContext.getPackageManager();
            PermissionInfo permInfo = pm.getPermissionInfo(this.permissionName, PackageManager.GET_META_DATA);
            CharSequence csDescription = permInfo.loadDescription(pm);
            return csDescription != null ? csDescription.toString() : this.permissionName;
        } catch (PackageManager.NameNotFoundException e) {
            return this.permissionName;
        }
    }

    public boolean isGranted(Context context) {
        // The check is for this process's own pid and uid.
        return context.checkPermission(this.permissionName, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public String getName() {
        return this.permissionName;
    }
}
