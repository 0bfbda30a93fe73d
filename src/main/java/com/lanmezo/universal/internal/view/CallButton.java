/*
 * Lists the call buttons a CallButtonBar can show, each with an icon drawable, a primary key
 * string and optional alternative keys. parse maps a key string to a constant, while valuesOf maps
 * a separated list of ordinal numbers to constants through the REVERSE_LUT table. inflate creates
 * a themed CallButtonImageView for a constant, tinted and wired to the bar's click handler.
 * VIDEO_SOURCE and HANGUP override inflate to drop or restyle their view.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.ColorRes;
import com.lanmezo.universal.LayoutRes;
import com.lanmezo.universal.StyleRes;
import com.lanmezo.universal.UniversalDrawableIds;

@Keep
public enum CallButton {

    MICRO(UniversalDrawableIds.universal_icon_call_micro, "local-sound", "remote-sound"),

    VIDEO(UniversalDrawableIds.universal_icon_call_video, "local-video", "remote-video"),

    VIDEO_SOURCE(UniversalDrawableIds.universal_icon_call_video_source, "toggle-camera", "local-layout", "remote-layout") {
        // On the local bar this button is left out (null) when the device reports fewer than two
        // cameras, which includes the case where the camera count lookup throws. The remote bar
        // always gets the button.
        @Override
        CallButtonImageView inflate(Context context, CallButtonBar callButtonBar) {
            if (this == VIDEO_SOURCE && !callButtonBar.isRemote()) {
                if (getNumberOfCameras() < 2) {
                    return null;
                }
            }
            return super.inflate(context, callButtonBar);
        }
    },

    AUDIO_SOURCE(UniversalDrawableIds.universal_icon_call_audio_source, "toggle-speaker", "local-speaker"),

    VIDEO_PAUSE_RESUME(UniversalDrawableIds.universal_icon_call_pause_resume, "remote-pause", "local-pause"),

    SHARE_MEDIA(UniversalDrawableIds.universal_icon_call_share, "remote-picker", "local-share"),

    FLASH(UniversalDrawableIds.universal_icon_call_flash, "remote-light", "local-light"),

    ERASE(UniversalDrawableIds.universal_icon_call_erase, "local-erase","remote-erase"),

    SHARE_STOP(UniversalDrawableIds.universal_icon_call_share, "local-share"),

    RECORDING_PAUSE_RESUME(UniversalDrawableIds.universal_icon_call_recording_pause_resume, "local-record"),

    SHARE_PHOTO(UniversalDrawableIds.universal_icon_call_share_photo, "remote-photo"),

    SHARE_PICTURE(UniversalDrawableIds.universal_icon_call_share_picture, "remote-gallery-picture"),

    GEOLOCATION(UniversalDrawableIds.universal_icon_call_geolocation, "mobile-geoloc"),

    SAVE_MEDIA(UniversalDrawableIds.universal_icon_call_save_media, "remote-save"),

    SNAPSHOT(UniversalDrawableIds.universal_icon_call_share_photo, "remote-snapshot"),

    SCREENCAST(UniversalDrawableIds.universal_icon_call_screencast, "remote-screencast"),

    MESSAGES(UniversalDrawableIds.universal_icon_call_messaging, "open-chat"),

    HANGUP(UniversalDrawableIds.universal_icon_call_hangup, "local-hangup") {
        @Override
        CallButtonImageView inflate(Context context, CallButtonBar callButtonBar) {
            // Passing null through the ColorStateList overload replaces the tint list that the
            // base inflate set.
            CallButtonImageView imageView = super.inflate(context, callButtonBar);
            if (imageView != null) {
                imageView.setColorFilter((ColorStateList) null);
            }
            return imageView;
        }
    };

    public final int drawable;

    public final String key;

    public final String[] alternativeKeys;

    public static String SEPARATOR = ",";

    /**
     * Primary keys are searched across all constants before any alternative key, so a string that
     * is both a primary and an alternative key resolves as primary: "local-share" gives
     * SHARE_STOP, not SHARE_MEDIA. An unknown or null key gives null.
     */
    public static CallButton parse(String key) {
        for (CallButton callButton : values()) {
            if (callButton.key.equals(key)) {
                return callButton;
            }
        }
        for (CallButton callButton : values()) {
            String[] alternativeKeys = callButton.alternativeKeys;
            if (alternativeKeys == null || alternativeKeys.length == 0) {
                continue;
            }
            for (String alternativeKey : alternativeKeys) {
                if (alternativeKey.equals(key)) {
                    return callButton;
                }
            }
        }
        return null;
    }

    /**
     * use {@link #SEPARATOR} as separator
     */
    public static CallButton[] valuesOf(String callButtons) {
        if (TextUtils.isEmpty(callButtons)) {
            return new CallButton[0];
        }
        // String.split treats SEPARATOR as a regular expression and drops trailing empty parts, so
        // a string made only of separators yields an empty array.
        final String[] callButtonIds = callButtons.split(SEPARATOR);
        if (callButtonIds.length == 0) {
            return new CallButton[0];
        }
        CallButton[] answer = new CallButton[callButtonIds.length];
        for (int index = 0; index < callButtonIds.length; index++) {
            try {
                // Entries are ordinals, not keys. "0,2,x" gives [MICRO, VIDEO_SOURCE, null]: an
                // entry that is not a number, including one with spaces, leaves its slot null, and
                // so does a number with no matching constant. Callers must expect null elements.
                int ordinal = Integer.valueOf(callButtonIds[index]);
                answer[index] = REVERSE_LUT.get(ordinal);
            } catch (NumberFormatException ex) {
                // do nothing
                continue;
            }
        }
        return answer;
    }

    /**
     * The table is filled once at class initialization, after all constants exist, and maps each
     * ordinal to its constant. Because stored lists use ordinals, reordering or inserting
     * constants changes what existing strings decode to.
     */
    private static final SparseArray<CallButton> REVERSE_LUT = new SparseArray<CallButton>() {
        {
            for (CallButton callButton : CallButton.values()) {
                put(callButton.ordinal(), callButton);
            }
        }
    };

    private static int getNumberOfCameras() {
        try {
            return Camera.getNumberOfCameras();
        } catch (Exception cameraHardwareEx) {
            return 0;
        }
    }

    /**
     * The layout is inflated without attaching it to the bar, so the caller adds the view. The bar
     * is set as the click listener, and its onClick reads back the type set here.
     */
    CallButtonImageView inflate(Context context, CallButtonBar callButtonBar) {
        Context themedContext = new ContextThemeWrapper(context, StyleRes.universal_Theme);
        LayoutInflater layoutInflater = LayoutInflater.from(themedContext);
        CallButtonImageView imageView = (CallButtonImageView) layoutInflater
                .inflate(LayoutRes.universal_view_call_button, callButtonBar, false);
        ColorStateList colorStateList = ContextCompat.getColorStateList(themedContext,
                ColorRes.universal_colorCallButtonTint);
        imageView.setType(this);
        imageView.setColorFilter(colorStateList);
        imageView.setOnClickListener(callButtonBar);
        imageView.setLongClickable(false);
        return imageView;
    }

    CallButton(int drawable, String key, String... alternativeKeys) {
        this.drawable = drawable;
        this.key = key;
        this.alternativeKeys = alternativeKeys;
    }
}
