/*
 * Finds the app's generated BuildConfig class by reflection and reads its static fields by name.
 * The context constructor first tries the runtime package name. If that class is missing, it reads
 * a fallback package from manifest meta-data keyed by the caller's package plus ".context". The
 * string constructor tries one package directly. The resolved class, or null, is fixed at
 * construction, and getField reads from it.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;

public class BuildConfigLoader {

    @Nullable
    private final Class<?> buildConfigClass;

    public BuildConfigLoader(@NonNull Context context, @NonNull Class<?> caller) {
        final String pkg = context.getPackageName();
        Class<?> configClass = null;
        try {
            // Class.forName needs the package that holds BuildConfig, and the log below allows
            // that it may not match the runtime package name.
            configClass = loadBuildConfig(pkg);
        } catch (ClassNotFoundException ex) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                Package pk = caller.getPackage();
                // getPackage() can return null; then no fallback is tried and the class stays
                // null.
                if (pk != null) {
                    // Example: a caller class in package x.y looks up the meta-data key
                    // "x.y.context".
                    String ctxkey = pk.getName() + ".context";
                    if (meta != null && meta.containsKey(ctxkey)) {
                        String ctxPkg = meta.getString(ctxkey);
                        try {
                            configClass = loadBuildConfig(ctxPkg);
                        } catch (ClassNotFoundException e) {
                            Log.e(caller.getSimpleName(), "Unable to find fallback " + ctxPkg + ".BuildConfig class.\nThis file might have been removed during the build. Add this rule to your Proguard config:\n-keep class " + ctxPkg + ".BuildConfig { *; }", e);
                        }
                    } else {

                        Log.e(caller.getSimpleName(), "Unable to find " + pkg + ".BuildConfig class.\nThis file might have been removed during the build. Add this rule to your Proguard config:\n-keep class " + pkg + ".BuildConfig { *; }\nOr the PackageName might be different from the applicationId. Add this meta-data to your AndroidManifest file:\n<meta-data android:name=\"" + ctxkey + "\" android:value=\"ORIGINAL-PACKAGE-NAME-HERE\" />");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Assigned once after all attempts, so the final field is set on every path, including the
        // failed ones.
        buildConfigClass = configClass;
    }

    @Nullable
    private static Class<?> loadBuildConfig(String pkg) throws ClassNotFoundException {
        return Class.forName(pkg + ".BuildConfig");
    }

    public BuildConfigLoader(String buildPackage) {
        Class<?> configClass = null;
        try {
            configClass = loadBuildConfig(buildPackage);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        buildConfigClass = configClass;
    }

    public Object getField(String field) {
        if (buildConfigClass != null) {
            try {
                Field f = buildConfigClass.getDeclaredField(field);
                // A null target works because BuildConfig fields are static; a missing field or an
                // access failure falls through to return null.
                return f.get(null);
            } catch (Exception ignored) {

            }
            return null;
        }
        // Without a BuildConfig class the field name itself is returned
        return field;
    }
}
