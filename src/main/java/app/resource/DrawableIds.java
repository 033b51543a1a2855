/*
 * Maps drawable names to fixed int values, all held as static final fields in one class with no
 * methods and no instances. Most fields are compile-time constants, so javac copies their values
 * into every class that reads them, and a changed value only reaches those callers once they are
 * recompiled. Four fields are left blank and assigned in the static initializer at the bottom, so
 * code reading them gets the value at run time, after this class is initialized. Line order does
 * not follow numeric order, so finding which name holds a given value takes a scan of the whole
 * list.
 */
package app.resource;

/**
 * Declared abstract so it cannot be created with new; it has no instance state, and each member is
 * reached through the class name, as in DrawableIds.abc_vector_test.
 */
public abstract class DrawableIds {
   /**
    * The two avd values, 2131230861 and 2131230862, come first by line but are larger than every
    * value in the abc run that follows, which starts at 2131230770.
    */
   public static final int avd_hide_password = 2131230861;
   public static final int avd_show_password = 2131230862;
   /**
    * Starts a run where each value is one above the last, from 2131230770 here to 2131230848 at
    * abc_vector_test: 79 names over a span of 78 with no gaps, so any new value placed between
    * these bounds would equal one already in use.
    */
   public static final int abc_ab_share_pack_mtrl_alpha = 2131230770;
   public static final int abc_action_bar_item_background_material = 2131230771;
   public static final int abc_btn_borderless_material = 2131230772;
   public static final int abc_btn_check_material = 2131230773;
   public static final int abc_btn_check_material_anim = 2131230774;
   public static final int abc_btn_check_to_on_mtrl_000 = 2131230775;
   public static final int abc_btn_check_to_on_mtrl_015 = 2131230776;
   public static final int abc_btn_colored_material = 2131230777;
   public static final int abc_btn_default_mtrl_shape = 2131230778;
   public static final int abc_btn_radio_material = 2131230779;
   public static final int abc_btn_radio_material_anim = 2131230780;
   public static final int abc_btn_radio_to_on_mtrl_000 = 2131230781;
   public static final int abc_btn_radio_to_on_mtrl_015 = 2131230782;
   public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230783;
   public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230784;
   public static final int abc_cab_background_internal_bg = 2131230785;
   public static final int abc_cab_background_top_material = 2131230786;
   public static final int abc_cab_background_top_mtrl_alpha = 2131230787;
   public static final int abc_control_background_material = 2131230788;
   public static final int abc_dialog_material_background = 2131230789;
   public static final int abc_edit_text_material = 2131230790;
   public static final int abc_ic_ab_back_material = 2131230791;
   public static final int abc_ic_arrow_drop_right_black_24dp = 2131230792;
   public static final int abc_ic_clear_material = 2131230793;
   public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230794;
   public static final int abc_ic_go_search_api_material = 2131230795;
   public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230796;
   public static final int abc_ic_menu_cut_mtrl_alpha = 2131230797;
   public static final int abc_ic_menu_overflow_material = 2131230798;
   public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230799;
   public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230800;
   public static final int abc_ic_menu_share_mtrl_alpha = 2131230801;
   public static final int abc_ic_search_api_material = 2131230802;
   public static final int abc_ic_voice_search_api_material = 2131230803;
   public static final int abc_item_background_holo_dark = 2131230804;
   public static final int abc_item_background_holo_light = 2131230805;
   public static final int abc_list_divider_material = 2131230806;
   public static final int abc_list_divider_mtrl_alpha = 2131230807;
   public static final int abc_list_focused_holo = 2131230808;
   public static final int abc_list_longpressed_holo = 2131230809;
   public static final int abc_list_pressed_holo_dark = 2131230810;
   public static final int abc_list_pressed_holo_light = 2131230811;
   public static final int abc_list_selector_background_transition_holo_dark = 2131230812;
   public static final int abc_list_selector_background_transition_holo_light = 2131230813;
   public static final int abc_list_selector_disabled_holo_dark = 2131230814;
   public static final int abc_list_selector_disabled_holo_light = 2131230815;
   public static final int abc_list_selector_holo_dark = 2131230816;
   public static final int abc_list_selector_holo_light = 2131230817;
   public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230818;
   public static final int abc_popup_background_mtrl_mult = 2131230819;
   public static final int abc_ratingbar_indicator_material = 2131230820;
   public static final int abc_ratingbar_material = 2131230821;
   public static final int abc_ratingbar_small_material = 2131230822;
   public static final int abc_scrubber_control_off_mtrl_alpha = 2131230823;
   public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230824;
   public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230825;
   public static final int abc_scrubber_primary_mtrl_alpha = 2131230826;
   public static final int abc_scrubber_track_mtrl_alpha = 2131230827;
   public static final int abc_seekbar_thumb_material = 2131230828;
   public static final int abc_seekbar_tick_mark_material = 2131230829;
   public static final int abc_seekbar_track_material = 2131230830;
   public static final int abc_spinner_mtrl_am_alpha = 2131230831;
   public static final int abc_spinner_textfield_background_material = 2131230832;
   public static final int abc_star_black_48dp = 2131230833;
   public static final int abc_star_half_black_48dp = 2131230834;
   public static final int abc_switch_thumb_material = 2131230835;
   public static final int abc_switch_track_mtrl_alpha = 2131230836;
   public static final int abc_tab_indicator_material = 2131230837;
   public static final int abc_tab_indicator_mtrl_alpha = 2131230838;
   public static final int abc_text_cursor_material = 2131230839;
   public static final int abc_text_select_handle_left_mtrl = 2131230840;
   public static final int abc_text_select_handle_middle_mtrl = 2131230841;
   public static final int abc_text_select_handle_right_mtrl = 2131230842;
   public static final int abc_textfield_activated_mtrl_alpha = 2131230843;
   public static final int abc_textfield_default_mtrl_alpha = 2131230844;
   public static final int abc_textfield_search_activated_mtrl_alpha = 2131230845;
   public static final int abc_textfield_search_default_mtrl_alpha = 2131230846;
   public static final int abc_textfield_search_material = 2131230847;
   /**
    * Ends the abc run; the next value, 2131231078 on btn_checkbox_checked_mtrl, is 230 higher, and
    * only the avd pair at 2131230861 and 2131230862 falls inside that gap.
    */
   public static final int abc_vector_test = 2131230848;
   /**
    * Four consecutive values from 2131231078 to 2131231081; the btn_radio group then restarts at
    * 2131231122.
    */
   public static final int btn_checkbox_checked_mtrl = 2131231078;
   public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231079;
   public static final int btn_checkbox_unchecked_mtrl = 2131231080;
   public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231081;
   public static final int btn_radio_off_mtrl = 2131231122;
   public static final int btn_radio_off_to_on_mtrl_animation = 2131231123;
   public static final int btn_radio_on_mtrl = 2131231124;
   public static final int btn_radio_on_to_off_mtrl_animation = 2131231125;
   public static final int design_fab_background = 2131231252;
   public static final int design_ic_visibility = 2131231253;
   public static final int design_ic_visibility_off = 2131231254;
   public static final int design_password_eye = 2131231255;
   public static final int design_snackbar_background = 2131231256;
   /**
    * The ic_call values run from 2131231327 to 2131231332 without gaps, six in all, while the next
    * two ic_ entries stand apart at 2131231345 and 2131231372.
    */
   public static final int ic_call_answer = 2131231327;
   public static final int ic_call_answer_low = 2131231328;
   public static final int ic_call_answer_video = 2131231329;
   public static final int ic_call_answer_video_low = 2131231330;
   public static final int ic_call_decline = 2131231331;
   public static final int ic_call_decline_low = 2131231332;
   public static final int ic_clock_black_24dp = 2131231345;
   public static final int ic_keyboard_black_24dp = 2131231372;
   public static final int ic_mtrl_checked_circle = 2131231380;
   public static final int ic_mtrl_chip_checked_black = 2131231381;
   public static final int ic_mtrl_chip_checked_circle = 2131231382;
   public static final int ic_mtrl_chip_close_circle = 2131231383;
   /**
    * Ten consecutive values from 2131231476 to 2131231485.
    */
   public static final int material_cursor_drawable = 2131231476;
   public static final int material_ic_calendar_black_24dp = 2131231477;
   public static final int material_ic_clear_black_24dp = 2131231478;
   public static final int material_ic_edit_black_24dp = 2131231479;
   public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231480;
   public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231481;
   public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231482;
   public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231483;
   public static final int material_ic_menu_arrow_down_black_24dp = 2131231484;
   public static final int material_ic_menu_arrow_up_black_24dp = 2131231485;
   /**
    * The mtrl_ values go from 2131231515 to 2131231519, skip 2131231520 to 2131231522 before
    * mtrl_ic_error, skip 2131231524, and jump to 2131231540 for the tabs entry; none of the
    * skipped values appears anywhere in this class.
    */
   public static final int mtrl_dialog_background = 2131231515;
   public static final int mtrl_dropdown_arrow = 2131231516;
   public static final int mtrl_ic_arrow_drop_down = 2131231517;
   public static final int mtrl_ic_arrow_drop_up = 2131231518;
   public static final int mtrl_ic_cancel = 2131231519;
   public static final int mtrl_ic_error = 2131231523;
   public static final int mtrl_navigation_bar_item_background = 2131231525;
   public static final int mtrl_popupmenu_background = 2131231526;
   public static final int mtrl_tabs_default_indicator = 2131231540;
   /**
    * The notification values cover 2131231563 to 2131231575 except 2131231571, which belongs to
    * notification_oversize_large_icon_bg, declared much later in the list.
    */
   public static final int notification_action_background = 2131231563;
   public static final int notification_bg = 2131231564;
   public static final int notification_bg_low = 2131231565;
   public static final int notification_bg_low_normal = 2131231566;
   public static final int notification_bg_low_pressed = 2131231567;
   public static final int notification_bg_normal = 2131231568;
   public static final int notification_bg_normal_pressed = 2131231569;
   public static final int notification_icon_background = 2131231570;
   public static final int notification_template_icon_bg = 2131231572;
   public static final int notification_template_icon_low_bg = 2131231573;
   public static final int notification_tile_bg = 2131231574;
   public static final int notify_panel_notification_icon_bg = 2131231575;
   public static final int tooltip_frame_dark = 2131231703;
   public static final int tooltip_frame_light = 2131231704;
   public static final int zg_toolbar_shadow = 2131231726;
   public static final int zs_create_ticket_fab = 2131231728;
   public static final int zs_help_conversations_icon_dark = 2131231729;
   public static final int zs_help_conversations_icon_light = 2131231730;
   /**
    * A blank final with no value here. The compiler accepts it only because the static block below
    * assigns it exactly once, so removing that assignment is a compile error. Because it is not a
    * constant expression, it cannot serve as a case label in a switch.
    */
   public static final int zs_help_ic_expand_more;
   /**
    * The value 2131231732 is one above the 2131231731 that the static block gives
    * zs_help_ic_expand_more, which keeps the zs_ numbers consecutive from 2131231728 through
    * 2131231737.
    */
   public static final int zs_help_ic_expand_more_black_24dp = 2131231732;
   public static final int zs_help_ic_list_dark = 2131231733;
   public static final int zs_help_ic_list_light = 2131231734;
   /**
    * Same blank-final form as zs_help_ic_expand_more; the static block gives these three
    * 2131231735 to 2131231737.
    */
   public static final int zs_help_separator;
   public static final int zs_ic_thumb_down;
   public static final int zs_ic_thumb_up;
   /**
    * After zs_ic_thumb_up at 2131231737, the zs_ numbers resume at 2131231758 and run without gaps
    * to 2131231763.
    */
   public static final int zs_toolbar_search_icon = 2131231758;
   public static final int zs_toolbar_search_icon_disabled = 2131231759;
   public static final int zs_toolbar_search_selector = 2131231760;
   public static final int zs_vote_button_disabled_shadow = 2131231761;
   public static final int zs_vote_button_enabled_shadow = 2131231762;
   public static final int zs_vote_button_shadow_selector = 2131231763;
   /**
    * These three sit out of numeric order: 2131231700 falls below the tooltip values at
    * 2131231703, 2131231558 lies between the mtrl_ and notification runs, and 2131231571 fills the
    * single hole in the notification run.
    */
   public static final int test_level_drawable = 2131231700;
   public static final int navigation_empty_icon = 2131231558;
   public static final int notification_oversize_large_icon_bg = 2131231571;
   /**
    * The zui_ values rise by one from 2131231765 to 2131231795, 31 names, and the zuia_ entries
    * continue the count from 2131231796 to 2131231798.
    */
   public static final int zui_avatar_bot_default = 2131231765;
   public static final int zui_avd_typing_indicator = 2131231766;
   public static final int zui_background_agent_cell = 2131231767;
   public static final int zui_background_attachments_indicator_counter = 2131231768;
   public static final int zui_background_cell_errored = 2131231769;
   public static final int zui_background_cell_file = 2131231770;
   public static final int zui_background_cell_options_content = 2131231771;
   public static final int zui_background_cell_options_footer = 2131231772;
   public static final int zui_background_composer_disabled = 2131231773;
   public static final int zui_background_composer_inactive = 2131231774;
   public static final int zui_background_composer_pressed = 2131231775;
   public static final int zui_background_composer_selected = 2131231776;
   public static final int zui_background_end_user_cell = 2131231777;
   public static final int zui_background_progressbar = 2131231778;
   public static final int zui_background_response_option = 2131231779;
   public static final int zui_background_response_option_selected = 2131231780;
   public static final int zui_background_supplementary_label = 2131231781;
   public static final int zui_background_typing_indicator_dot = 2131231782;
   public static final int zui_cell_option_background = 2131231783;
   public static final int zui_composer = 2131231784;
   public static final int zui_ic_article = 2131231785;
   public static final int zui_ic_attach_file = 2131231786;
   public static final int zui_ic_back = 2131231787;
   public static final int zui_ic_default_avatar_16 = 2131231788;
   public static final int zui_ic_insert_drive_file = 2131231789;
   public static final int zui_ic_send = 2131231790;
   public static final int zui_ic_status_fail = 2131231791;
   public static final int zui_ic_status_pending = 2131231792;
   public static final int zui_ic_status_sent = 2131231793;
   public static final int zui_shadow_toolbar = 2131231794;
   public static final int zui_view_stacked_response_options_divider = 2131231795;
   public static final int zuia_ic_camera = 2131231796;
   public static final int zuia_ic_document = 2131231797;
   public static final int zuia_ic_gallery = 2131231798;

   static {
      // Runs once, when the class is initialized, for example on the first read of one of these
      // four fields. Reading a constant field such as abc_vector_test does not by itself trigger
      // initialization, because the caller already holds a copy of its value.
      zs_help_ic_expand_more = 2131231731;
      zs_help_separator = 2131231735;
      zs_ic_thumb_down = 2131231736;
      zs_ic_thumb_up = 2131231737;
   }
}
