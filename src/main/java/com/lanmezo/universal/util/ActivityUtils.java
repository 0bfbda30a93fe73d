package com.lanmezo.universal.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Static helpers around activities, intents and the device state.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Starts the app's launcher activity in a new task; does nothing if the app has none.
     */
    public static void launchApp(@NonNull Context context) {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Resolves a component name of this app's manifest to its activity class. The name may be an
     * activity-alias, which has no class of its own: its target activity is returned. Null when the
     * manifest declares no such activity or its class cannot be loaded.
     */
    @Nullable
    public static Class<? extends Activity> findActivityClass(@NonNull Context context, @NonNull String name) {
        try {
            final ActivityInfo info = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context.getPackageName(), name), 0);
            final String className = info.targetActivity != null ? info.targetActivity : info.name;
            return Class.forName(className, false, context.getClassLoader()).asSubclass(Activity.class);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * True when the activity should close before showing anything: it was relaunched from the
     * recent tasks, where its intent is stale.
     */
    public static boolean shouldFinish(@NonNull Activity activity) {
        return (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * Human-readable size with binary units: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    @NonNull
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the string resource, formatted with the given arguments, as a toast.
     */
    public static void showToast(@NonNull Context context, int duration, int resId, Object... args) {
        Toast.makeText(context, context.getString(resId, args), duration).show();
    }

    /**
     * The app's label, as the launcher shows it.
     */
    @NonNull
    public static String getAppName(@NonNull Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The locale of the context's configuration (the first of its list from Android N).
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public static Locale getLocale(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    public static void copyToClipboard(@NonNull Context context, @Nullable String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * Wraps the intent in a system chooser, so the user always picks the app that handles it.
     */
    @NonNull
    public static Intent createChooser(@NonNull Context context, @NonNull Intent intent) {
        return Intent.createChooser(intent, null);
    }
}
