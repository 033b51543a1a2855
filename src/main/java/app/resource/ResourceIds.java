/*
 * Names fixed int identifiers, each held in a public static final field of one abstract class that
 * callers read as ResourceIds.name and never instantiate. Within each name prefix the values rise
 * as the names go in alphabetical order, and most prefixes form runs that step by one, with jumps
 * between runs. Most fields carry their value as a compile-time constant, so a caller's compiled
 * code copies the number itself. The rest are blank finals filled in by the static initializer at
 * the end, so callers fetch them from this class at run time, which first runs that initializer.
 */
package app.resource;

/**
 * Declared abstract with no members other than static fields and the implicit constructor, so it
 * cannot be created with new and serves only as a holder of names; a subclass could still be
 * declared, and it would inherit these fields unchanged.
 */
public abstract class ResourceIds {

    /**
     * The abc_ fields run from 0x7f080032 to 0x7f080080 in steps of one, 79 values for 79 names,
     * so an entry inserted inside this run has no free number between its neighbours.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080032;
    public static final int abc_action_bar_item_background_material = 0x7f080033;
    public static final int abc_btn_borderless_material = 0x7f080034;
    public static final int abc_btn_check_material = 0x7f080035;
    public static final int abc_btn_check_material_anim = 0x7f080036;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080037;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080038;
    public static final int abc_btn_colored_material = 0x7f080039;
    public static final int abc_btn_default_mtrl_shape = 0x7f08003a;
    public static final int abc_btn_radio_material = 0x7f08003b;
    public static final int abc_btn_radio_material_anim = 0x7f08003c;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08003d;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08003e;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08003f;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080040;
    public static final int abc_cab_background_internal_bg = 0x7f080041;
    public static final int abc_cab_background_top_material = 0x7f080042;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080043;
    public static final int abc_control_background_material = 0x7f080044;
    public static final int abc_dialog_material_background = 0x7f080045;
    public static final int abc_edit_text_material = 0x7f080046;
    public static final int abc_ic_ab_back_material = 0x7f080047;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080048;
    public static final int abc_ic_clear_material = 0x7f080049;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08004a;
    public static final int abc_ic_go_search_api_material = 0x7f08004b;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08004c;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08004d;
    public static final int abc_ic_menu_overflow_material = 0x7f08004e;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08004f;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080050;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080051;
    public static final int abc_ic_search_api_material = 0x7f080052;
    public static final int abc_ic_voice_search_api_material = 0x7f080053;
    public static final int abc_item_background_holo_dark = 0x7f080054;
    public static final int abc_item_background_holo_light = 0x7f080055;
    public static final int abc_list_divider_material = 0x7f080056;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080057;
    public static final int abc_list_focused_holo = 0x7f080058;
    public static final int abc_list_longpressed_holo = 0x7f080059;
    public static final int abc_list_pressed_holo_dark = 0x7f08005a;
    public static final int abc_list_pressed_holo_light = 0x7f08005b;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f08005c;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08005d;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08005e;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08005f;
    public static final int abc_list_selector_holo_dark = 0x7f080060;
    public static final int abc_list_selector_holo_light = 0x7f080061;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080062;
    public static final int abc_popup_background_mtrl_mult = 0x7f080063;
    public static final int abc_ratingbar_indicator_material = 0x7f080064;
    public static final int abc_ratingbar_material = 0x7f080065;
    public static final int abc_ratingbar_small_material = 0x7f080066;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080067;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080068;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080069;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08006a;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f08006b;
    public static final int abc_seekbar_thumb_material = 0x7f08006c;
    public static final int abc_seekbar_tick_mark_material = 0x7f08006d;
    public static final int abc_seekbar_track_material = 0x7f08006e;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08006f;
    public static final int abc_spinner_textfield_background_material = 0x7f080070;
    public static final int abc_star_black_48dp = 0x7f080071;
    public static final int abc_star_half_black_48dp = 0x7f080072;
    public static final int abc_switch_thumb_material = 0x7f080073;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080074;
    public static final int abc_tab_indicator_material = 0x7f080075;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080076;
    public static final int abc_text_cursor_material = 0x7f080077;
    public static final int abc_text_select_handle_left_mtrl = 0x7f080078;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f080079;
    public static final int abc_text_select_handle_right_mtrl = 0x7f08007a;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f08007b;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f08007c;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08007d;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08007e;
    public static final int abc_textfield_search_material = 0x7f08007f;
    public static final int abc_vector_test = 0x7f080080;
    /**
     * Numbering jumps here from 0x7f080080 to 0x7f08008d, and similar jumps recur below, so no
     * field holds the numbers in between and code must not treat a field's value plus one as the
     * next field.
     */
    public static final int avd_hide_password = 0x7f08008d;
    public static final int avd_show_password = 0x7f08008e;
    /**
     * Four consecutive values, 0x7f080166 to 0x7f080169, pair each checkbox state with a
     * transition named for leaving it; the radio entries below repeat the pattern at 0x7f080192 to
     * 0x7f080195.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f080166;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080167;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080168;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080169;
    public static final int btn_radio_off_mtrl = 0x7f080192;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080193;
    public static final int btn_radio_on_mtrl = 0x7f080194;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080195;
    public static final int design_fab_background = 0x7f080214;
    public static final int design_ic_visibility = 0x7f080215;
    public static final int design_ic_visibility_off = 0x7f080216;
    public static final int design_password_eye = 0x7f080217;
    public static final int design_snackbar_background = 0x7f080218;
    /**
     * The six call entries step by one from 0x7f08025f to 0x7f080264, each plain name followed at
     * the next number by its _low variant, for example ic_call_decline at 0x7f080263 and
     * ic_call_decline_low at 0x7f080264.
     */
    public static final int ic_call_answer = 0x7f08025f;
    public static final int ic_call_answer_low = 0x7f080260;
    public static final int ic_call_answer_video = 0x7f080261;
    public static final int ic_call_answer_video_low = 0x7f080262;
    public static final int ic_call_decline = 0x7f080263;
    public static final int ic_call_decline_low = 0x7f080264;
    public static final int ic_clock_black_24dp = 0x7f080271;
    public static final int ic_keyboard_black_24dp = 0x7f08028c;
    public static final int ic_mtrl_checked_circle = 0x7f080294;
    public static final int ic_mtrl_chip_checked_black = 0x7f080295;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080296;
    public static final int ic_mtrl_chip_close_circle = 0x7f080297;
    /**
     * The ten material_ entries form one unbroken run, 0x7f0802f4 through 0x7f0802fd.
     */
    public static final int material_cursor_drawable = 0x7f0802f4;
    public static final int material_ic_calendar_black_24dp = 0x7f0802f5;
    public static final int material_ic_clear_black_24dp = 0x7f0802f6;
    public static final int material_ic_edit_black_24dp = 0x7f0802f7;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0802f8;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0802f9;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0802fa;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0802fb;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0802fc;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0802fd;
    /**
     * Here the run breaks: 0x7f08031b to 0x7f08031f step by one, then the following entries sit at
     * 0x7f080323, 0x7f080325, 0x7f080326 and 0x7f080334.
     */
    public static final int mtrl_dialog_background = 0x7f08031b;
    public static final int mtrl_dropdown_arrow = 0x7f08031c;
    public static final int mtrl_ic_arrow_drop_down = 0x7f08031d;
    public static final int mtrl_ic_arrow_drop_up = 0x7f08031e;
    public static final int mtrl_ic_cancel = 0x7f08031f;
    public static final int mtrl_ic_error = 0x7f080323;
    public static final int mtrl_navigation_bar_item_background = 0x7f080325;
    public static final int mtrl_popupmenu_background = 0x7f080326;
    public static final int mtrl_tabs_default_indicator = 0x7f080334;
    public static final int navigation_empty_icon = 0x7f080346;
    /**
     * The notification_ and notify_ entries are contiguous from 0x7f08034b to 0x7f080357, thirteen
     * values for thirteen names.
     */
    public static final int notification_action_background = 0x7f08034b;
    public static final int notification_bg = 0x7f08034c;
    public static final int notification_bg_low = 0x7f08034d;
    public static final int notification_bg_low_normal = 0x7f08034e;
    public static final int notification_bg_low_pressed = 0x7f08034f;
    public static final int notification_bg_normal = 0x7f080350;
    public static final int notification_bg_normal_pressed = 0x7f080351;
    public static final int notification_icon_background = 0x7f080352;
    public static final int notification_oversize_large_icon_bg = 0x7f080353;
    public static final int notification_template_icon_bg = 0x7f080354;
    public static final int notification_template_icon_low_bg = 0x7f080355;
    public static final int notification_tile_bg = 0x7f080356;
    public static final int notify_panel_notification_icon_bg = 0x7f080357;
    /**
     * The last three values before the zui_ block, 0x7f0803d4, 0x7f0803d7 and 0x7f0803d8, leave a
     * gap of two numbers after the first.
     */
    public static final int test_level_drawable = 0x7f0803d4;
    public static final int tooltip_frame_dark = 0x7f0803d7;
    public static final int tooltip_frame_light = 0x7f0803d8;
    /**
     * Declared without an initializer, so this blank final is not a constant variable: it cannot
     * label a switch case, and every read goes through this class at run time, which triggers the
     * static initializer below if it has not yet run; its value there is 0x7f080415.
     */
    public static final int zui_avatar_bot_default;
    /**
     * Constant and blank-final fields are interleaved in this block, yet their values form one run
     * from 0x7f080415 to 0x7f080433 with no gaps; which kind a field is cannot be told from its
     * value, only from whether it has an initializer.
     */
    public static final int zui_avd_typing_indicator = 0x7f080416;
    public static final int zui_background_agent_cell;
    public static final int zui_background_attachments_indicator_counter = 0x7f080418;
    public static final int zui_background_cell_errored;
    public static final int zui_background_cell_file;
    public static final int zui_background_cell_options_content;
    public static final int zui_background_cell_options_footer;
    /**
     * Both kinds give the same number once the class is initialized; the difference shows when a
     * value changes, since a class compiled against zui_background_composer_disabled keeps
     * 0x7f08041d until recompiled, while one reading zui_background_composer_inactive sees
     * whatever the initializer assigns.
     */
    public static final int zui_background_composer_disabled = 0x7f08041d;
    public static final int zui_background_composer_inactive;
    public static final int zui_background_composer_pressed = 0x7f08041f;
    public static final int zui_background_composer_selected;
    public static final int zui_background_end_user_cell;
    public static final int zui_background_progressbar = 0x7f080422;
    public static final int zui_background_response_option;
    public static final int zui_background_response_option_selected;
    public static final int zui_background_supplementary_label = 0x7f080425;
    public static final int zui_background_typing_indicator_dot = 0x7f080426;
    public static final int zui_cell_option_background = 0x7f080427;
    public static final int zui_composer = 0x7f080428;
    public static final int zui_ic_article = 0x7f080429;
    public static final int zui_ic_attach_file = 0x7f08042a;
    public static final int zui_ic_back = 0x7f08042b;
    public static final int zui_ic_default_avatar_16;
    public static final int zui_ic_insert_drive_file;
    public static final int zui_ic_send = 0x7f08042e;
    public static final int zui_ic_status_fail;
    public static final int zui_ic_status_pending;
    public static final int zui_ic_status_sent;
    public static final int zui_shadow_toolbar = 0x7f080432;
    public static final int zui_view_stacked_response_options_divider;
    /**
     * The zuia_ entries continue the zui_ numbering without a break, starting at 0x7f080434
     * directly after zui_view_stacked_response_options_divider at 0x7f080433.
     */
    public static final int zuia_ic_camera = 0x7f080434;
    public static final int zuia_ic_document = 0x7f080435;
    public static final int zuia_ic_gallery = 0x7f080436;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Each blank final declared above must be assigned exactly once in this block: leaving one
        // out or assigning it twice is a compile error, and the assignments follow the order of
        // the declarations.
        zui_avatar_bot_default = 0x7f080415;
        zui_background_agent_cell = 0x7f080417;
        zui_background_cell_errored = 0x7f080419;
        zui_background_cell_file = 0x7f08041a;
        zui_background_cell_options_content = 0x7f08041b;
        zui_background_cell_options_footer = 0x7f08041c;
        zui_background_composer_inactive = 0x7f08041e;
        zui_background_composer_selected = 0x7f080420;
        zui_background_end_user_cell = 0x7f080421;
        zui_background_response_option = 0x7f080423;
        zui_background_response_option_selected = 0x7f080424;
        zui_ic_default_avatar_16 = 0x7f08042c;
        zui_ic_insert_drive_file = 0x7f08042d;
        zui_ic_status_fail = 0x7f08042f;
        zui_ic_status_pending = 0x7f080430;
        zui_ic_status_sent = 0x7f080431;
        // This last assignment fills the one slot between zui_shadow_toolbar at 0x7f080432 and
        // zuia_ic_camera at 0x7f080434, keeping the zui_ run contiguous.
        zui_view_stacked_response_options_divider = 0x7f080433;
    }
}
