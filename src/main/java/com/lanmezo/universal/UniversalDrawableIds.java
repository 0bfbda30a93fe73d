/*
 * Mirrors the SDK's R.drawable ids under fixed names, read from R once when the class is
 * initialized. Each value is an id, not an image; ContextCompat.getDrawable or
 * ImageView.setImageResource turns it into a Drawable, and the app's merged resources decide what
 * it looks like. Renaming a drawable means changing both the field and its initializer.
 */
package com.lanmezo.universal;

/**
 * Drawable resources of the SDK.
 */
public final class UniversalDrawableIds {
    /**
     * The first eight follow the ic_name_24dp naming; universal_ic_close_black_24dp is its own R
     * entry with its own id, separate from the QoS module's close drawable of a similar name.
     */
    public static final int universal_ic_call_end_red_24dp = R.drawable.universal_ic_call_end_red_24dp;
    public static final int universal_ic_clear_24dp = R.drawable.universal_ic_clear_24dp;
    public static final int universal_ic_close_black_24dp = R.drawable.universal_ic_close_black_24dp;
    public static final int universal_ic_cloud_done_white_24dp = R.drawable.universal_ic_cloud_done_white_24dp;
    public static final int universal_ic_cloud_off_white_24dp = R.drawable.universal_ic_cloud_off_white_24dp;
    public static final int universal_ic_voice_chat_24dp = R.drawable.universal_ic_voice_chat_24dp;
    public static final int universal_ic_warning_white_24dp = R.drawable.universal_ic_warning_white_24dp;
    public static final int universal_ic_wifi_tethering_24dp = R.drawable.universal_ic_wifi_tethering_24dp;
    /**
     * The sixteen icon_call entries are separate ids; the two named pause_resume each stand for
     * two states under one id, so any look that differs between states has to come from the
     * drawable itself.
     */
    public static final int universal_icon_call_audio_source = R.drawable.universal_icon_call_audio_source;
    public static final int universal_icon_call_erase = R.drawable.universal_icon_call_erase;
    public static final int universal_icon_call_flash = R.drawable.universal_icon_call_flash;
    public static final int universal_icon_call_geolocation = R.drawable.universal_icon_call_geolocation;
    public static final int universal_icon_call_hangup = R.drawable.universal_icon_call_hangup;
    public static final int universal_icon_call_messaging = R.drawable.universal_icon_call_messaging;
    public static final int universal_icon_call_micro = R.drawable.universal_icon_call_micro;
    public static final int universal_icon_call_pause_resume = R.drawable.universal_icon_call_pause_resume;
    public static final int universal_icon_call_recording_pause_resume = R.drawable.universal_icon_call_recording_pause_resume;
    public static final int universal_icon_call_save_media = R.drawable.universal_icon_call_save_media;
    public static final int universal_icon_call_screencast = R.drawable.universal_icon_call_screencast;
    public static final int universal_icon_call_share = R.drawable.universal_icon_call_share;
    public static final int universal_icon_call_share_photo = R.drawable.universal_icon_call_share_photo;
    public static final int universal_icon_call_share_picture = R.drawable.universal_icon_call_share_picture;
    public static final int universal_icon_call_video = R.drawable.universal_icon_call_video;
    public static final int universal_icon_call_video_source = R.drawable.universal_icon_call_video_source;

    /**
     * Private so that the class only serves its static ids.
     */
    private UniversalDrawableIds() {
    }
}
