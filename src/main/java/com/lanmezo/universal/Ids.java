/*
 * Copies view and notification ids from R into named int fields. Each value is read from R when
 * the class is initialized and equals the R field of the same name, so renaming a resource means
 * changing the right-hand side here too. Callers get ids to pass to findViewById or to use as
 * keys, never the views themselves.
 */
package com.lanmezo.universal;

/**
 * View and notification ids of the SDK.
 */
public final class Ids {
    public static final int universal_loading_message = R.id.universal_loading_message;
    public static final int universal_loading_progress = R.id.universal_loading_progress;
    public static final int universal_loading_title = R.id.universal_loading_title;
    /**
     * The five uploader ids are separate R.id entries, so their values all differ from one another
     * and keys built from them cannot clash.
     */
    public static final int universal_media_uploader_corrupted_notification_id = R.id.universal_media_uploader_corrupted_notification_id;
    public static final int universal_media_uploader_fail_notification_id = R.id.universal_media_uploader_fail_notification_id;
    public static final int universal_media_uploader_no_connectivity_notification_id = R.id.universal_media_uploader_no_connectivity_notification_id;
    public static final int universal_media_uploader_success_notification_id = R.id.universal_media_uploader_success_notification_id;
    public static final int universal_media_uploader_uploading_notification_id = R.id.universal_media_uploader_uploading_notification_id;
    public static final int universal_messages_input = R.id.universal_messages_input;
    public static final int universal_messages_quick_action_negative = R.id.universal_messages_quick_action_negative;
    public static final int universal_messages_quick_action_positive = R.id.universal_messages_quick_action_positive;
    public static final int universal_messages_quick_action_reply = R.id.universal_messages_quick_action_reply;
    public static final int universal_messages_recyclerview = R.id.universal_messages_recyclerview;
    public static final int universal_messages_send = R.id.universal_messages_send;

    /**
     * Private so that the class only serves its static fields.
     */
    private Ids() {
    }
}
