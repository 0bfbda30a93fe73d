/*
 * Holds integer resource identifiers, three of which the launcher activity passes to
 * getResources().getBoolean to decide whether its SMS, email and browser buttons may be shown.
 * Every field is initialized in its declaration except those three button fields, which are blank
 * finals assigned in the static initializer. Because of that they are not constant expressions, so
 * callers read them from this class at run time instead of having the values copied into their own
 * code.
 */
package com.lanmezo.extras.launcher;

public final class LauncherResources {
    public static final int abc_action_bar_embed_tabs = 2130968576;
    public static final int abc_allow_stacked_button_bar = 2130968577;
    public static final int abc_config_actionMenuItemAllCaps = 2130968578;
    public static final int config_materialPreferenceIconSpaceReserved = 2130968579;
    public static final int mtrl_btn_textappearance_all_caps = 2130968580;
    public static final int universal_extras_launcher_button_browser;
    public static final int universal_extras_launcher_button_email;
    public static final int universal_extras_launcher_button_sms;
    public static final int universal_feature_agent = 2130968586;
    public static final int universal_feature_agent_notifications = 2130968587;
    public static final int universal_feature_auto_verify_app_links = 2130968588;
    public static final int universal_feature_call_overlay = 2130968589;
    public static final int universal_feature_deeplink = 2130968590;
    public static final int universal_feature_deeplink_scheme = 2130968591;
    public static final int universal_feature_deeplink_uri = 2130968592;
    public static final int universal_feature_fcm = 2130968593;
    public static final int universal_feature_loading_activity = 2130968594;
    public static final int universal_feature_media_export = 2130968595;
    public static final int universal_feature_media_export_meta = 2130968596;
    public static final int universal_feature_media_export_scan = 2130968597;
    public static final int universal_init_provider_enabled = 2130968598;
    public static final int universal_isPortrait = 2130968599;
    public static final int universal_thumbnail_elevation = 2130968600;
    public static final int universal_thumbnail_outline = 2130968601;

    static {
        // Each blank final field must be assigned exactly once in this block before class
        // initialization finishes; leaving one out fails compilation.
        universal_extras_launcher_button_browser = 2130968581;
        universal_extras_launcher_button_email = 2130968582;
        universal_extras_launcher_button_sms = 2130968583;
    }
}
