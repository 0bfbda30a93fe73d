/*
 * Gathers the SDK's R.string ids under fixed names, grouped by name prefix: texts, six
 * notification channel id and name pairs, and a few configuration strings. Each field holds an id
 * read from R when the class is initialized, not the text. Context.getString turns it into the
 * value for the current locale, and an app resource of the same name replaces the library's value
 * at build time.
 */
package com.lanmezo.universal;

/**
 * String resources of the SDK.
 */
public final class ReportStrings {
    /**
     * Texts with placeholders need getString(id, args); the id alone does not show which of these
     * strings have them.
     */
    public static final int universal_acd_message_estimated_wait_time = R.string.universal_acd_message_estimated_wait_time;
    public static final int universal_acd_message_queue = R.string.universal_acd_message_queue;
    public static final int universal_acd_message_ready = R.string.universal_acd_message_ready;
    public static final int universal_acd_title = R.string.universal_acd_title;
    /**
     * These four ids share a prefix but are resolved one by one, so a translation can change one
     * of them without touching the others.
     */
    public static final int universal_agent_notification_guest_ready_accept = R.string.universal_agent_notification_guest_ready_accept;
    public static final int universal_agent_notification_guest_ready_deny = R.string.universal_agent_notification_guest_ready_deny;
    public static final int universal_agent_notification_guest_ready_text = R.string.universal_agent_notification_guest_ready_text;
    public static final int universal_agent_notification_guest_ready_title = R.string.universal_agent_notification_guest_ready_title;
    public static final int universal_call_local_bar_label = R.string.universal_call_local_bar_label;
    public static final int universal_call_remote_bar_label = R.string.universal_call_remote_bar_label;
    /**
     * Four separate ids with nothing here linking an outcome to one of them; whoever reads them
     * picks which id applies.
     */
    public static final int universal_call_report_ended_unexpected = R.string.universal_call_report_ended_unexpected;
    public static final int universal_call_report_error = R.string.universal_call_report_error;
    public static final int universal_call_report_locally_ended = R.string.universal_call_report_locally_ended;
    public static final int universal_call_report_remotely_ended = R.string.universal_call_report_remotely_ended;
    /**
     * The three share ids sit under one title id, each resolved on its own.
     */
    public static final int universal_call_share_content_title = R.string.universal_call_share_content_title;
    public static final int universal_call_share_picture_camera = R.string.universal_call_share_picture_camera;
    public static final int universal_call_share_picture_gallery = R.string.universal_call_share_picture_gallery;
    public static final int universal_call_share_video_gallery = R.string.universal_call_share_video_gallery;
    /**
     * Three error texts kept as distinct ids, so each can be worded or translated independently.
     */
    public static final int universal_connection_error_authentication = R.string.universal_connection_error_authentication;
    public static final int universal_connection_error_network = R.string.universal_connection_error_network;
    public static final int universal_connection_error_unavailable = R.string.universal_connection_error_unavailable;
    /**
     * Channel ids and names come in pairs. Android keys a NotificationChannel by its id string, so
     * changing the text behind a channel_id resource creates a new channel and leaves the old one
     * with its user settings, while changing a channel_name text only renames the existing
     * channel.
     */
    public static final int universal_default_high_notification_channel_id = R.string.universal_default_high_notification_channel_id;
    public static final int universal_default_high_notification_channel_name = R.string.universal_default_high_notification_channel_name;
    public static final int universal_default_low_notification_channel_id = R.string.universal_default_low_notification_channel_id;
    public static final int universal_default_low_notification_channel_name = R.string.universal_default_low_notification_channel_name;
    public static final int universal_default_notification_channel_id = R.string.universal_default_notification_channel_id;
    public static final int universal_default_notification_channel_name = R.string.universal_default_notification_channel_name;
    /**
     * The FCM sender id is kept as a string resource, so it is read with getString and an app can
     * supply its own value under the same name.
     */
    public static final int universal_feature_fcm_sender_id = R.string.universal_feature_fcm_sender_id;
    /**
     * Read as text through getString like the sender id above; the field holds only the resource
     * id.
     */
    public static final int universal_feature_media_export_directory = R.string.universal_feature_media_export_directory;
    public static final int universal_incoming_call_notification_channel_id = R.string.universal_incoming_call_notification_channel_id;
    public static final int universal_incoming_call_notification_channel_name = R.string.universal_incoming_call_notification_channel_name;
    /**
     * The request, the denial text and the two answer labels are separate ids, so each label can
     * change without the question changing.
     */
    public static final int universal_location_request = R.string.universal_location_request;
    public static final int universal_location_request_denied = R.string.universal_location_request_denied;
    public static final int universal_location_request_no = R.string.universal_location_request_no;
    public static final int universal_location_request_yes = R.string.universal_location_request_yes;
    /**
     * Permission texts are ids; the wording comes from the app's resources when resolved.
     */
    public static final int universal_media_export_permission_required = R.string.universal_media_export_permission_required;
    /**
     * Another channel pair: the id string is the key Android stores, the name is what the user
     * sees.
     */
    public static final int universal_media_uploader_notification_channel_id = R.string.universal_media_uploader_notification_channel_id;
    public static final int universal_media_uploader_notification_channel_name = R.string.universal_media_uploader_notification_channel_name;
    public static final int universal_media_uploader_notification_corrupted_title = R.string.universal_media_uploader_notification_corrupted_title;
    public static final int universal_media_uploader_notification_failed_text = R.string.universal_media_uploader_notification_failed_text;
    public static final int universal_media_uploader_notification_failed_title = R.string.universal_media_uploader_notification_failed_title;
    public static final int universal_media_uploader_notification_network_text = R.string.universal_media_uploader_notification_network_text;
    public static final int universal_media_uploader_notification_network_title = R.string.universal_media_uploader_notification_network_title;
    public static final int universal_media_uploader_notification_succeeded_title = R.string.universal_media_uploader_notification_succeeded_title;
    public static final int universal_media_uploader_notification_uploading_title = R.string.universal_media_uploader_notification_uploading_title;
    public static final int universal_messages_copied_to_clipboard = R.string.universal_messages_copied_to_clipboard;
    public static final int universal_messages_dialog_title = R.string.universal_messages_dialog_title;
    /**
     * Action labels are separate from the titles and texts below, so the same title can pair with
     * either action.
     */
    public static final int universal_notification_action_abort = R.string.universal_notification_action_abort;
    public static final int universal_notification_action_hangup = R.string.universal_notification_action_hangup;
    public static final int universal_notification_text_active = R.string.universal_notification_text_active;
    public static final int universal_notification_title_active = R.string.universal_notification_title_active;
    public static final int universal_notification_title_connecting = R.string.universal_notification_title_connecting;
    public static final int universal_permissions_required_to_start = R.string.universal_permissions_required_to_start;
    /**
     * The sixth channel pair; as with the other five, only the id string identifies the channel to
     * Android.
     */
    public static final int universal_service_notification_channel_id = R.string.universal_service_notification_channel_id;
    public static final int universal_service_notification_channel_name = R.string.universal_service_notification_channel_name;

    /**
     * Private so that the class is used only through its static ids.
     */
    private ReportStrings() {
    }
}
