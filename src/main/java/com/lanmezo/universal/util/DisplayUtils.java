package com.lanmezo.universal.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Static helpers for icons, bitmaps, sizes and the soft keyboard.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The app's launcher icon.
     */
    @NonNull
    public static Drawable getIcon(@NonNull Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * The app's launcher icon as a bitmap, e.g. for a notification's large icon.
     */
    @NonNull
    public static Bitmap loadAppIcon(@NonNull Context context) {
        final Drawable icon = getIcon(context);
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        final int fallback = Math.round(dpToPx(64f, context.getResources()));
        final int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : fallback;
        final int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : fallback;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes the image file at a reduced sample size and crops it to width x height from the
     * centre. Null when the file cannot be decoded.
     */
    @Nullable
    public static Bitmap createThumbnail(@NonNull File file, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Focuses the view and opens the soft keyboard on it.
     */
    public static void showKeyboard(@NonNull View view) {
        view.requestFocus();
        final InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static float dpToPx(float dp, @NonNull Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
