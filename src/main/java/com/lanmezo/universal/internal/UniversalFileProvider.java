/*
 * Extends FileProvider to serve this app's files under an authority built from the package name,
 * and adds helpers that grant or revoke read and write access to a content Uri. Grants go to the
 * package of each activity that resolves a given intent, and revocation removes both flags for the
 * Uri.
 */
package com.lanmezo.universal.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.Keep;

import androidx.core.content.FileProvider;

import java.util.List;

@Keep
public class UniversalFileProvider extends FileProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".universalfileprovider";
    }

    public static void grantReadWritePermission(Context context, Intent intent, Uri uri) {
        // MATCH_DEFAULT_ONLY keeps only activities that can take an implicit launch, so grants go
        // only to packages that could actually receive the intent.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static void revokeReadWritePermission(Context context, Uri uri) {
        // A null Uri is ignored, so callers can revoke without checking first.
        if (uri != null) {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
