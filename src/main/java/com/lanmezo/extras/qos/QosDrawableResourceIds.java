/*
 * Holds drawable resource ids as public static final ints, one field per drawable name. Most
 * fields are inline compile-time constants. The universal_extras_qos_ group mixes those with blank
 * finals that the static block at the end assigns, so reading one of those blank finals, rather
 * than an inline constant, makes this class initialize. Every value lies between 2131165190 and
 * 2131165445, and no two fields share a value. Across all universal_ fields, sorting the names by
 * character code puts the values in ascending order, even though the later groups are declared by
 * use.
 */
package com.lanmezo.extras.qos;

/**
 * Drawable resource ids.
 */
public final class QosDrawableResourceIds {

    /**
     * These values run one apart in the same alphabetical order as the names, from 2131165190 here
     * to 2131165337 for universal_divider_8dp: 148 fields in all. A value initialized inline like
     * this is a compile-time constant, so javac copies the number into every class that reads it.
     * Changing one therefore takes effect only in callers that are recompiled.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    /**
     * Second field of the run, so its value is the start plus one: 2131165190 + 1 = 2131165191. In
     * general the Nth field of this run holds 2131165190 + N - 1.
     */
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_colored_material = 2131165197;
    public static final int abc_btn_default_mtrl_shape = 2131165198;
    public static final int abc_btn_radio_material = 2131165199;
    public static final int abc_btn_radio_material_anim = 2131165200;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
    /**
     * Digits compare as characters, so switch_to_on_mtrl_00001 at 2131165203 sorts before 00012 at
     * 2131165204, and the whole abc_btn_switch_ pair comes after abc_btn_radio_.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
    public static final int abc_cab_background_internal_bg = 2131165205;
    public static final int abc_cab_background_top_material = 2131165206;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
    public static final int abc_control_background_material = 2131165208;
    public static final int abc_dialog_material_background = 2131165209;
    public static final int abc_edit_text_material = 2131165210;
    public static final int abc_ic_ab_back_material = 2131165211;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
    public static final int abc_ic_clear_material = 2131165213;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
    public static final int abc_ic_go_search_api_material = 2131165215;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
    public static final int abc_ic_menu_overflow_material = 2131165218;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
    public static final int abc_ic_search_api_material = 2131165222;
    public static final int abc_ic_star_black_16dp = 2131165223;
    public static final int abc_ic_star_black_36dp = 2131165224;
    public static final int abc_ic_star_black_48dp = 2131165225;
    public static final int abc_ic_star_half_black_16dp = 2131165226;
    public static final int abc_ic_star_half_black_36dp = 2131165227;
    public static final int abc_ic_star_half_black_48dp = 2131165228;
    public static final int abc_ic_voice_search_api_material = 2131165229;
    public static final int abc_item_background_holo_dark = 2131165230;
    public static final int abc_item_background_holo_light = 2131165231;
    /**
     * Java does not check that two of these ints differ; a field given a value already used here
     * still compiles, and both names then yield the same id.
     */
    public static final int abc_list_divider_material = 2131165232;
    public static final int abc_list_divider_mtrl_alpha = 2131165233;
    public static final int abc_list_focused_holo = 2131165234;
    public static final int abc_list_longpressed_holo = 2131165235;
    public static final int abc_list_pressed_holo_dark = 2131165236;
    public static final int abc_list_pressed_holo_light = 2131165237;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;
    public static final int abc_list_selector_background_transition_holo_light = 2131165239;
    public static final int abc_list_selector_disabled_holo_dark = 2131165240;
    public static final int abc_list_selector_disabled_holo_light = 2131165241;
    public static final int abc_list_selector_holo_dark = 2131165242;
    public static final int abc_list_selector_holo_light = 2131165243;
    /**
     * This is the 55th field of the run: 2131165244 - 2131165190 = 54, plus one for the first
     * field.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;
    public static final int abc_popup_background_mtrl_mult = 2131165245;
    public static final int abc_ratingbar_indicator_material = 2131165246;
    public static final int abc_ratingbar_material = 2131165247;
    public static final int abc_ratingbar_small_material = 2131165248;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;
    public static final int abc_seekbar_thumb_material = 2131165254;
    public static final int abc_seekbar_tick_mark_material = 2131165255;
    public static final int abc_seekbar_track_material = 2131165256;
    public static final int abc_spinner_mtrl_am_alpha = 2131165257;
    public static final int abc_spinner_textfield_background_material = 2131165258;
    public static final int abc_switch_thumb_material = 2131165259;
    public static final int abc_switch_track_mtrl_alpha = 2131165260;
    /**
     * The abc_ names sort by the characters after the shared prefix, so the two abc_tab_ values
     * fall between abc_switch_track_mtrl_alpha at 2131165260 and abc_text_cursor_material at
     * 2131165263.
     */
    public static final int abc_tab_indicator_material = 2131165261;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;
    public static final int abc_text_cursor_material = 2131165263;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;
    public static final int abc_textfield_default_mtrl_alpha = 2131165271;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;
    public static final int abc_textfield_search_material = 2131165274;
    /**
     * Last abc_ field. The abc_ fields cover 2131165190 to 2131165275, which is 86 fields, and
     * avd_hide_password follows at 2131165276.
     */
    public static final int abc_vector_test = 2131165275;
    /**
     * avd_hide_password precedes avd_show_password because 'h' is below 's', so they hold
     * 2131165276 and 2131165277.
     */
    public static final int avd_hide_password = 2131165276;
    public static final int avd_show_password = 2131165277;
    public static final int btn_checkbox_checked_mtrl = 2131165278;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165279;
    public static final int btn_checkbox_unchecked_mtrl = 2131165280;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165281;
    public static final int btn_radio_off_mtrl = 2131165282;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165283;
    public static final int btn_radio_on_mtrl = 2131165284;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165285;
    /**
     * The common_ fields run from here at 2131165286 to
     * common_google_signin_btn_text_light_normal_background at 2131165304, which makes 19 values
     * in all.
     */
    public static final int common_full_open_on_phone = 2131165286;
    public static final int common_google_signin_btn_icon_dark = 2131165287;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165288;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165289;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165290;
    public static final int common_google_signin_btn_icon_disabled = 2131165291;
    public static final int common_google_signin_btn_icon_light = 2131165292;
    public static final int common_google_signin_btn_icon_light_focused = 2131165293;
    public static final int common_google_signin_btn_icon_light_normal = 2131165294;
    /**
     * A name that is a prefix of another sorts first, so icon_dark_normal at 2131165289 precedes
     * icon_dark_normal_background at 2131165290.
     */
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165295;
    public static final int common_google_signin_btn_text_dark = 2131165296;
    public static final int common_google_signin_btn_text_dark_focused = 2131165297;
    public static final int common_google_signin_btn_text_dark_normal = 2131165298;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165299;
    public static final int common_google_signin_btn_text_disabled = 2131165300;
    public static final int common_google_signin_btn_text_light = 2131165301;
    public static final int common_google_signin_btn_text_light_focused = 2131165302;
    public static final int common_google_signin_btn_text_light_normal = 2131165303;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165304;
    /**
     * The design_ fields hold six values, 2131165305 to 2131165310, one per field from here to
     * design_snackbar_background.
     */
    public static final int design_bottom_navigation_item_background = 2131165305;
    public static final int design_fab_background = 2131165306;
    public static final int design_ic_visibility = 2131165307;
    public static final int design_ic_visibility_off = 2131165308;
    public static final int design_password_eye = 2131165309;
    public static final int design_snackbar_background = 2131165310;
    /**
     * googleg_ comes after common_ and design_ because 'g' is above 'd'; its two fields hold
     * 2131165311 and 2131165312.
     */
    public static final int googleg_disabled_color_18 = 2131165311;
    public static final int googleg_standard_color_18 = 2131165312;
    /**
     * ic_arrow_down_24dp at 2131165313 comes before the ic_mtrl_ chip fields because 'a' is below
     * 'm'.
     */
    public static final int ic_arrow_down_24dp = 2131165313;
    public static final int ic_mtrl_chip_checked_black = 2131165314;
    public static final int ic_mtrl_chip_checked_circle = 2131165315;
    public static final int ic_mtrl_chip_close_circle = 2131165316;
    public static final int mtrl_snackbar_background = 2131165317;
    public static final int mtrl_tabs_default_indicator = 2131165318;
    public static final int navigation_empty_icon = 2131165319;
    /**
     * The notification_ fields fill 2131165320 to 2131165330. notify_panel_notification_icon_bg
     * follows at 2131165331 because, after the shared 'notif', 'i' sorts before 'y'.
     */
    public static final int notification_action_background = 2131165320;
    public static final int notification_bg = 2131165321;
    public static final int notification_bg_low = 2131165322;
    public static final int notification_bg_low_normal = 2131165323;
    public static final int notification_bg_low_pressed = 2131165324;
    public static final int notification_bg_normal = 2131165325;
    public static final int notification_bg_normal_pressed = 2131165326;
    public static final int notification_icon_background = 2131165327;
    public static final int notification_template_icon_bg = 2131165328;
    public static final int notification_template_icon_low_bg = 2131165329;
    public static final int notification_tile_bg = 2131165330;
    public static final int notify_panel_notification_icon_bg = 2131165331;
    /**
     * preference_list_divider_material at 2131165332 and the two tooltip_frame fields at
     * 2131165333 and 2131165334 close the part of the run below the universal_ names.
     */
    public static final int preference_list_divider_material = 2131165332;
    public static final int tooltip_frame_dark = 2131165333;
    public static final int tooltip_frame_light = 2131165334;
    /**
     * First universal_ field, at 2131165335. From here on, the universal_ names keep the same
     * sorted order through every later group, however those groups are declared.
     */
    public static final int universal_bottom_bar_background = 2131165335;
    /**
     * universal_divider_16dp sorts before universal_divider_8dp because '1' is below '8' as a
     * character. So 16dp holds 2131165336 and 8dp holds 2131165337, the reverse of numeric order.
     */
    public static final int universal_divider_16dp = 2131165336;
    /**
     * Highest value of the in-order run. The next value used in this class is 2131165341, for the
     * first qos avatar, so no field here holds 2131165338 to 2131165340.
     */
    public static final int universal_divider_8dp = 2131165337;
    /**
     * From here on the numbers no longer follow line order. universal_divider_8dp is 2131165337
     * and this field is 2131165418, and the 80 values in between belong to the groups that follow.
     */
    public static final int universal_icon = 2131165418;
    /**
     * In sorted name order, universal_icon_call_video_source at 2131165441 comes just before this
     * field, so this field takes 2131165442.
     */
    public static final int universal_messages_overlay_background = 2131165442;
    public static final int universal_overlay_video_divider = 2131165443;
    public static final int universal_thumbnail_divider = 2131165444;
    /**
     * Highest value in the class; no field here holds a number above 2131165445.
     */
    public static final int universal_top_bar_background = 2131165445;

    /**
     * The universal_ic_ fields from here to universal_ic_access_time_24dp cover every value from
     * 2131165376 to 2131165417 exactly once. They are grouped by use, not by number.
     */
    public static final int universal_ic_my_location_36dp = 2131165399;
    public static final int universal_ic_voice_chat_24dp = 2131165413;
    /**
     * videocam_36dp sorts before videocam_off_36dp because '3' is below 'o', which gives them
     * 2131165411 and 2131165412.
     */
    public static final int universal_ic_videocam_36dp = 2131165411;
    public static final int universal_ic_videocam_off_36dp = 2131165412;
    /**
     * call_24dp is second in sorted order, right after access_time_24dp at 2131165376, hence
     * 2131165377.
     */
    public static final int universal_ic_call_24dp = 2131165377;
    public static final int universal_ic_sms_36dp = 2131165408;
    public static final int universal_ic_cast_36dp = 2131165386;
    public static final int universal_ic_whatshot_24dp = 2131165416;
    /**
     * Top of the universal_ic_ range. The next value, 2131165418, belongs to universal_icon.
     */
    public static final int universal_ic_wifi_tethering_24dp = 2131165417;

    /**
     * Together with universal_icon and the agent_notification fields, the universal_icon_ fields
     * cover 2131165418 to 2131165441 without a gap. The four fields that follow universal_icon run
     * from 2131165442 to 2131165445.
     */
    public static final int universal_icon_call_erase = 2131165426;
    public static final int universal_icon_call_flash = 2131165427;
    public static final int universal_icon_call_fullscreen = 2131165428;
    public static final int universal_icon_call_geolocation = 2131165429;
    /**
     * messaging at 2131165431 sits between hangup at 2131165430 and micro at 2131165432, both of
     * which are declared lower down.
     */
    public static final int universal_icon_call_messaging = 2131165431;
    public static final int universal_icon_call_save_media = 2131165435;
    public static final int universal_icon_call_screencast = 2131165436;
    public static final int universal_icon_call_share = 2131165437;
    /**
     * share_photo sorts before share_picture because 'h' is below 'i', so it holds 2131165438 and
     * share_picture holds 2131165439.
     */
    public static final int universal_icon_call_share_photo = 2131165438;
    public static final int universal_icon_call_share_picture = 2131165439;
    /**
     * video at 2131165440 is a prefix of video_source, which therefore takes the next value,
     * 2131165441.
     */
    public static final int universal_icon_call_video = 2131165440;


    /**
     * These four fill the gaps left by the block above: hangup 2131165430, micro 2131165432,
     * pause_resume 2131165433 and recording_pause_resume 2131165434.
     */
    public static final int universal_icon_call_hangup = 2131165430;
    public static final int universal_icon_call_pause_resume = 2131165433;
    public static final int universal_icon_call_recording_pause_resume = 2131165434;
    /**
     * micro sorts after messaging because 'i' is above 'e', so it holds 2131165432 rather than
     * 2131165431.
     */
    public static final int universal_icon_call_micro = 2131165432;

    /**
     * The four frames are consecutive and ascend with their suffix, from 2131165382 for _0 to
     * 2131165385 for _3. Renumbering one breaks that order.
     */
    public static final int universal_ic_call_status_screencast_0 = 2131165382;
    /**
     * Subtracting the _0 value from any frame gives its suffix, for example 2131165384 -
     * 2131165382 = 2 for _2.
     */
    public static final int universal_ic_call_status_screencast_1 = 2131165383;
    public static final int universal_ic_call_status_screencast_2 = 2131165384;
    public static final int universal_ic_call_status_screencast_3 = 2131165385;

    /**
     * The four audio_source fields fill 2131165422 to 2131165425: the plain name first, then
     * headset, level_list and speaker in name order.
     */
    public static final int universal_icon_call_audio_source_level_list = 2131165424;

    public static final int universal_icon_call_audio_source = 2131165422;

    public static final int universal_icon_call_audio_source_speaker = 2131165425;

    public static final int universal_icon_call_audio_source_headset = 2131165423;

    /**
     * video_source closes the universal_icon_ range at 2131165441, one below
     * universal_messages_overlay_background.
     */
    public static final int universal_icon_call_video_source = 2131165441;

    /**
     * call_end_red_24dp holds 2131165379, above call_end_36dp at 2131165378, because '3' sorts
     * before 'r'.
     */
    public static final int universal_ic_call_end_red_24dp = 2131165379;
    public static final int universal_ic_call_end_36dp = 2131165378;

    public static final int universal_ic_clear_24dp = 2131165388;
    /**
     * check_24dp is one below clear_24dp because, after the shared 'c', 'h' is below 'l'.
     */
    public static final int universal_ic_check_24dp = 2131165387;
    public static final int universal_ic_person_pin_circle_24dp = 2131165401;
    public static final int universal_ic_straighten_24dp = 2131165409;
    public static final int universal_ic_send_24dp = 2131165407;
    public static final int universal_ic_refresh_24dp = 2131165405;
    public static final int universal_ic_done_24dp = 2131165392;
    public static final int universal_ic_library_add_36dp = 2131165397;
    public static final int universal_ic_erase_36dp = 2131165393;
    public static final int universal_ic_record_rec_36dp = 2131165404;
    /**
     * photo_camera and photo_library are neighbours at 2131165402 and 2131165403, both just above
     * person_pin_circle at 2131165401.
     */
    public static final int universal_ic_photo_camera_36dp = 2131165402;
    public static final int universal_ic_photo_library_36dp = 2131165403;
    public static final int universal_ic_fullscreen_36dp = 2131165395;
    public static final int universal_ic_pause_36dp = 2131165400;
    public static final int universal_ic_save_36dp = 2131165406;
    /**
     * no_media and the plain screencast status are 2131165380 and 2131165381. They sit just below
     * the numbered screencast frames but are separate fields.
     */
    public static final int universal_ic_call_status_no_media = 2131165380;
    /**
     * The plain screencast name is a prefix of screencast_0, so it sorts first and takes
     * 2131165381, one below the frames.
     */
    public static final int universal_ic_call_status_screencast = 2131165381;
    public static final int universal_ic_switch_video_36dp = 2131165410;
    public static final int universal_ic_flash_on_36dp = 2131165394;
    public static final int universal_ic_mic_36dp = 2131165398;
    /**
     * headset_mic_36dp at 2131165396 sits between fullscreen at 2131165395 and library_add at
     * 2131165397.
     */
    public static final int universal_ic_headset_mic_36dp = 2131165396;
    public static final int universal_ic_volume_up_36dp = 2131165414;
    /**
     * In the universal_ic_ range, only whatshot and wifi_tethering sort after warning_white_24dp
     * at 2131165415.
     */
    public static final int universal_ic_warning_white_24dp = 2131165415;

    /**
     * cloud_done at 2131165390 precedes cloud_off at 2131165391 because 'd' is below 'o'.
     */
    public static final int universal_ic_cloud_done_white_24dp = 2131165390;
    public static final int universal_ic_cloud_off_white_24dp = 2131165391;
    /**
     * close_black at 2131165389 sorts before both cloud fields because, after 'clo', 's' is below
     * 'u'.
     */
    public static final int universal_ic_close_black_24dp = 2131165389;

    /**
     * Lowest universal_ic_ value, one above universal_extras_qos_ic_zoom_out_map_black_20dp at
     * 2131165375.
     */
    public static final int universal_ic_access_time_24dp = 2131165376;
    public static final int universal_icon_agent_notification_guest_ready_accept = 2131165420;
    public static final int universal_icon_agent_notification_guest_ready_deny = 2131165421;
    /**
     * guest_ready is a prefix of the accept and deny names, so it holds the lower value,
     * 2131165419, even though it is declared after them.
     */
    public static final int universal_icon_agent_notification_guest_ready = 2131165419;

    /**
     * The fields declared without an initializer are blank finals. They get their values in the
     * static block below, so they are not compile-time constants. Callers read them from this
     * class at run time, and the first such read runs the static initializer. They cannot be used
     * as case labels in a switch, because those need constant expressions; the fields with an
     * inline initializer can be.
     */
    public static final int universal_extras_qos_avatar_active;
    /**
     * The five avatars take 2131165341 to 2131165345 in name order: active, failure, pending,
     * success, warning.
     */
    public static final int universal_extras_qos_avatar_failure;
    public static final int universal_extras_qos_avatar_pending;
    public static final int universal_extras_qos_avatar_success;
    public static final int universal_extras_qos_avatar_warning;
    /**
     * The battery levels ascend with their values: 20 is 2131165346 and 90 is 2131165351. Alert,
     * full and unknown follow at 2131165352 to 2131165354.
     */
    public static final int universal_extras_qos_ic_battery_20_black_20dp;
    /**
     * Values step by one per field, not per ten percent. 30 is 2131165347 but 50 is 2131165348,
     * because no 40 field sits between them, so a charge level cannot be worked out from the
     * number.
     */
    public static final int universal_extras_qos_ic_battery_30_black_20dp;
    public static final int universal_extras_qos_ic_battery_50_black_20dp;
    public static final int universal_extras_qos_ic_battery_60_black_20dp;
    public static final int universal_extras_qos_ic_battery_80_black_20dp;
    public static final int universal_extras_qos_ic_battery_90_black_20dp;
    /**
     * alert sorts after 90 because '9' is below 'a', so it follows the levels at 2131165352.
     */
    public static final int universal_extras_qos_ic_battery_alert_black_20dp;
    public static final int universal_extras_qos_ic_battery_full_black_20dp;
    public static final int universal_extras_qos_ic_battery_unknown_black_20dp;
    /**
     * Across the whole universal_extras_qos_ group, the inline constants and the block-assigned
     * fields together fill 2131165341 to 2131165375 with no gap. For example, 2131165355 here sits
     * between battery_unknown at 2131165354 and close_black at 2131165356. A value moved from one
     * style to the other must keep its number.
     */
    public static final int universal_extras_qos_ic_center_focus_strong_black_20dp = 2131165355;
    /**
     * center_focus_strong above and cloud_download below are inline constants and can serve as
     * case labels; this field sits between them in value but cannot.
     */
    public static final int universal_extras_qos_ic_close_black_24dp;
    public static final int universal_extras_qos_ic_cloud_download_black_20dp = 2131165357;
    public static final int universal_extras_qos_ic_cloud_upload_black_20dp = 2131165358;
    public static final int universal_extras_qos_ic_compare_arrows_black_20dp = 2131165359;
    public static final int universal_extras_qos_ic_data_usage_black_20dp = 2131165360;
    /**
     * done_white through flash_on, four blank finals in a row, get 2131165361 to 2131165364 in the
     * static block, right after data_usage at 2131165360.
     */
    public static final int universal_extras_qos_ic_done_white_24dp;
    public static final int universal_extras_qos_ic_error_outline_white_24dp;
    public static final int universal_extras_qos_ic_flash_off_black_20dp;
    public static final int universal_extras_qos_ic_flash_on_black_20dp;
    /**
     * memory is an inline constant at 2131165365, between the flash fields and network_check.
     */
    public static final int universal_extras_qos_ic_memory_black_20dp = 2131165365;
    public static final int universal_extras_qos_ic_network_check_white_24dp;
    /**
     * public, refresh and share are three consecutive inline constants at 2131165367, 2131165368
     * and 2131165369.
     */
    public static final int universal_extras_qos_ic_public_black_20dp = 2131165367;
    public static final int universal_extras_qos_ic_refresh_white_24dp = 2131165368;
    public static final int universal_extras_qos_ic_share_white_24dp = 2131165369;
    /**
     * signal_cellular_4_bar sorts before signal_cellular_off because '4' is below 'o', and both
     * come before signal_wifi because 'c' is below 'w'.
     */
    public static final int universal_extras_qos_ic_signal_cellular_4_bar_black_20dp;
    public static final int universal_extras_qos_ic_signal_cellular_off_black_20dp;
    public static final int universal_extras_qos_ic_signal_wifi_4_bar_black_20dp;
    public static final int universal_extras_qos_ic_usb_black_20dp = 2131165373;
    public static final int universal_extras_qos_ic_videocam_white_20dp = 2131165374;
    /**
     * Top of the qos group at 2131165375; universal_ic_access_time_24dp takes the next value,
     * 2131165376.
     */
    public static final int universal_extras_qos_ic_zoom_out_map_black_20dp = 2131165375;

    static {
        // Java requires each blank final above to be assigned exactly once before this block ends.
        // A field left out or assigned twice is a compile error, not a runtime default of zero.
        universal_extras_qos_avatar_active = 2131165341;
        // The assignments run once, in textual order, when the class initializes. Reading an
        // inline constant of this class does not start that, because the reader already holds the
        // number.
        universal_extras_qos_avatar_failure = 2131165342;
        universal_extras_qos_avatar_pending = 2131165343;
        universal_extras_qos_avatar_success = 2131165344;
        universal_extras_qos_avatar_warning = 2131165345;
        // The battery fields get 2131165346 to 2131165354 in declaration order, continuing
        // straight after avatar_warning at 2131165345.
        universal_extras_qos_ic_battery_20_black_20dp = 2131165346;
        universal_extras_qos_ic_battery_30_black_20dp = 2131165347;
        universal_extras_qos_ic_battery_50_black_20dp = 2131165348;
        universal_extras_qos_ic_battery_60_black_20dp = 2131165349;
        universal_extras_qos_ic_battery_80_black_20dp = 2131165350;
        universal_extras_qos_ic_battery_90_black_20dp = 2131165351;
        universal_extras_qos_ic_battery_alert_black_20dp = 2131165352;
        universal_extras_qos_ic_battery_full_black_20dp = 2131165353;
        universal_extras_qos_ic_battery_unknown_black_20dp = 2131165354;
        // close_black gets 2131165356, which fills the slot between the inline constants
        // 2131165355 and 2131165357.
        universal_extras_qos_ic_close_black_24dp = 2131165356;
        // From 2131165361 to 2131165364, each value is one above the previous assignment, resuming
        // after data_usage, an inline constant at 2131165360.
        universal_extras_qos_ic_done_white_24dp = 2131165361;
        universal_extras_qos_ic_error_outline_white_24dp = 2131165362;
        universal_extras_qos_ic_flash_off_black_20dp = 2131165363;
        universal_extras_qos_ic_flash_on_black_20dp = 2131165364;
        // network_check is 2131165366, between the inline constants memory at 2131165365 and
        // public at 2131165367.
        universal_extras_qos_ic_network_check_white_24dp = 2131165366;
        // The three signal fields take 2131165370 to 2131165372, just below usb_black at
        // 2131165373.
        universal_extras_qos_ic_signal_cellular_4_bar_black_20dp = 2131165370;
        universal_extras_qos_ic_signal_cellular_off_black_20dp = 2131165371;
        // Last assignment of the block. Once it runs, all 23 blank finals of this class hold their
        // values.
        universal_extras_qos_ic_signal_wifi_4_bar_black_20dp = 2131165372;
    }
}
