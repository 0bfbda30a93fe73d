package net.midanex.sdk.util;

import android.content.Context;

import net.midanex.sdk.camera.AndroidPermission;
import net.midanex.sdk.camera.LeveledLogger;

/**
 * The permission check of the audio module, the one of {@link net.midanex.sdk.internal.StateGuard}.
 */
public final class Permissions {

    private Permissions() {
    }

    /**
     * @throws SecurityException naming the first permission that is not granted.
     */
    public static void check(LeveledLogger log, Context context, String owner, AndroidPermission[] permissions) {
        net.midanex.sdk.internal.StateGuard.checkPermissions(log, context, owner, permissions);
    }
}
