/*
 * Public int identifiers that other classes read by name.
 */
package com.lanmezo.extras.qos;

/**
 * Bool resource identifiers of this library.
 */
@SuppressWarnings("ALL")
public final class QosResourceIds {

    /**
     * Each field initialised in its declaration is a compile-time constant, so code in other
     * classes that uses it gets the value copied in when compiled.
     */
    public static final int abc_action_bar_embed_tabs = 0x7f040000;

    public static final int abc_allow_stacked_button_bar = 0x7f040001;

    public static final int abc_config_actionMenuItemAllCaps = 0x7f040002;

    public static final int config_materialPreferenceIconSpaceReserved = 0x7f040003;

    public static final int mtrl_btn_textappearance_all_caps = 0x7f040004;

    public static final int universal_feature_agent = 0x7f04000a;

    public static final int universal_feature_agent_notifications = 0x7f04000b;

    public static final int universal_feature_auto_verify_app_links = 0x7f04000c;

    public static final int universal_feature_call_overlay = 0x7f04000d;

    public static final int universal_feature_deeplink = 0x7f04000e;

    public static final int universal_feature_deeplink_scheme = 0x7f04000f;

    public static final int universal_feature_deeplink_uri = 0x7f040010;

    public static final int universal_feature_fcm = 0x7f040011;

    public static final int universal_feature_loading_activity = 0x7f040012;

    public static final int universal_feature_media_export = 0x7f040013;

    public static final int universal_feature_media_export_meta = 0x7f040014;

    public static final int universal_feature_media_export_scan = 0x7f040015;

    public static final int universal_init_provider_enabled = 0x7f040016;

    public static final int universal_isPortrait = 0x7f040017;

    public static final int universal_thumbnail_elevation = 0x7f040018;

    public static final int universal_thumbnail_outline = 0x7f040019;

    /**
     * The two menu identifiers are blank finals assigned in the static block, so they are not
     * compile-time constants: other classes read them at run time instead of inlining the values,
     * and they cannot serve as case labels in a switch.
     */
    public static final int universal_extras_qos_menu_restart;

    public static final int universal_extras_qos_menu_share;

    static {
        universal_extras_qos_menu_restart = 0x7f040008;
        universal_extras_qos_menu_share = 0x7f040009;
    }

}
