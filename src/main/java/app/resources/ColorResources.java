/*
 * Maps color resource names to integer ids, one public static final int per name. These are
 * compile-time constants, so their values are copied into every class that reads them, and a
 * changed value reaches only code rebuilt against this class. Values rise with the names but leave
 * gaps, so an entry's neighbours say nothing about its own id.
 */
package app.resources;

/**
 * Abstract and holding only static constants, it cannot be instantiated directly.
 */
public abstract class ColorResources {
    /**
     * Each name here ending in _dark has a _light partner exactly one higher, for example
     * 2131099684 and 2131099685.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099684;
    public static final int abc_background_cache_hint_selector_material_light = 2131099685;
    /**
     * The abc_ entries run alphabetically up to 2131099708, skipping 2131099689 and 2131099690
     * between the highlight and hint colors.
     */
    public static final int abc_btn_colored_borderless_text_material = 2131099686;
    public static final int abc_btn_colored_text_material = 2131099687;
    public static final int abc_color_highlight_material = 2131099688;
    public static final int abc_hint_foreground_material_dark = 2131099691;
    public static final int abc_hint_foreground_material_light = 2131099692;
    public static final int abc_primary_text_disable_only_material_dark = 2131099693;
    public static final int abc_primary_text_disable_only_material_light = 2131099694;
    public static final int abc_primary_text_material_dark = 2131099695;
    public static final int abc_primary_text_material_light = 2131099696;
    /**
     * The four search_url_text entries are consecutive, from 2131099697 to 2131099700.
     */
    public static final int abc_search_url_text = 2131099697;
    public static final int abc_search_url_text_normal = 2131099698;
    public static final int abc_search_url_text_pressed = 2131099699;
    public static final int abc_search_url_text_selected = 2131099700;
    public static final int abc_secondary_text_material_dark = 2131099701;
    public static final int abc_secondary_text_material_light = 2131099702;
    /**
     * The tint entries take the consecutive values 2131099703 through 2131099708, closing the abc_
     * block.
     */
    public static final int abc_tint_btn_checkable = 2131099703;
    public static final int abc_tint_default = 2131099704;
    public static final int abc_tint_edittext = 2131099705;
    public static final int abc_tint_seek_thumb = 2131099706;
    public static final int abc_tint_spinner = 2131099707;
    public static final int abc_tint_switch_track = 2131099708;
    public static final int accent_material_dark = 2131099709;
    public static final int accent_material_light = 2131099710;
    public static final int background_floating_material_dark = 2131099717;
    public static final int background_floating_material_light = 2131099718;
    public static final int background_material_dark = 2131099719;
    public static final int background_material_light = 2131099720;
    public static final int bright_foreground_disabled_material_dark = 2131099721;
    public static final int bright_foreground_disabled_material_light = 2131099722;
    public static final int bright_foreground_inverse_material_dark = 2131099723;
    public static final int bright_foreground_inverse_material_light = 2131099724;
    public static final int bright_foreground_material_dark = 2131099725;
    public static final int bright_foreground_material_light = 2131099726;
    /**
     * The four browser_actions colors are consecutive, from 2131099727 to 2131099730.
     */
    public static final int browser_actions_bg_grey = 2131099727;
    public static final int browser_actions_divider_color = 2131099728;
    public static final int browser_actions_text_color = 2131099729;
    public static final int browser_actions_title_color = 2131099730;
    public static final int button_material_dark = 2131099731;
    public static final int button_material_light = 2131099732;
    /**
     * The cardview pair follows the dark-then-light order through the middle of the name:
     * dark_background is 2131099735 and light_background 2131099736.
     */
    public static final int cardview_dark_background = 2131099735;
    public static final int cardview_light_background = 2131099736;
    public static final int cardview_shadow_end_color = 2131099737;
    public static final int cardview_shadow_start_color = 2131099738;
    /**
     * The com_ prefixed block runs unbroken from 2131099747 to 2131099759, ending with
     * com_smart_login_code.
     */
    public static final int com_facebook_blue = 2131099747;
    public static final int com_facebook_button_background_color = 2131099748;
    public static final int com_facebook_button_background_color_disabled = 2131099749;
    public static final int com_facebook_button_background_color_pressed = 2131099750;
    public static final int com_facebook_button_text_color = 2131099751;
    public static final int com_facebook_device_auth_text = 2131099752;
    public static final int com_facebook_likeboxcountview_border_color = 2131099753;
    public static final int com_facebook_likeboxcountview_text_color = 2131099754;
    public static final int com_facebook_likeview_text_color = 2131099755;
    public static final int com_facebook_primary_button_disabled_text_color = 2131099756;
    public static final int com_facebook_primary_button_pressed_text_color = 2131099757;
    public static final int com_facebook_primary_button_text_color = 2131099758;
    public static final int com_smart_login_code = 2131099759;
    /**
     * After the com_ block the ids jump to 2131099809; the dim, error, foreground and highlighted
     * pairs lie between there and 2131099830.
     */
    public static final int dim_foreground_disabled_material_dark = 2131099809;
    public static final int dim_foreground_disabled_material_light = 2131099810;
    public static final int dim_foreground_material_dark = 2131099811;
    public static final int dim_foreground_material_light = 2131099812;
    public static final int error_color_material_dark = 2131099813;
    public static final int error_color_material_light = 2131099814;
    public static final int foreground_material_dark = 2131099816;
    public static final int foreground_material_light = 2131099817;
    public static final int highlighted_text_material_dark = 2131099829;
    public static final int highlighted_text_material_light = 2131099830;
    /**
     * Palette shades come in consecutive blocks of three blue-grey, two deep-teal and seven grey
     * values; grey_50 sits between grey_300 and grey_600 because ids follow the names' character
     * order, not the shade numbers.
     */
    public static final int material_blue_grey_800 = 2131100268;
    public static final int material_blue_grey_900 = 2131100269;
    public static final int material_blue_grey_950 = 2131100270;
    public static final int material_deep_teal_200 = 2131100272;
    public static final int material_deep_teal_500 = 2131100273;
    public static final int material_grey_100 = 2131100348;
    public static final int material_grey_300 = 2131100349;
    public static final int material_grey_50 = 2131100350;
    public static final int material_grey_600 = 2131100351;
    public static final int material_grey_800 = 2131100352;
    public static final int material_grey_850 = 2131100353;
    public static final int material_grey_900 = 2131100354;
    /**
     * Three notification colors, consecutive from 2131100487.
     */
    public static final int notification_action_color_filter = 2131100487;
    public static final int notification_icon_bg_color = 2131100488;
    public static final int notification_material_background_media_default_color = 2131100489;
    /**
     * The primary and primary-text pairs are consecutive, from 2131100493 to 2131100500.
     */
    public static final int primary_dark_material_dark = 2131100493;
    public static final int primary_dark_material_light = 2131100494;
    public static final int primary_material_dark = 2131100495;
    public static final int primary_material_light = 2131100496;
    public static final int primary_text_default_material_dark = 2131100497;
    public static final int primary_text_default_material_light = 2131100498;
    public static final int primary_text_disabled_material_dark = 2131100499;
    public static final int primary_text_disabled_material_light = 2131100500;
    public static final int ripple_material_dark = 2131100505;
    public static final int ripple_material_light = 2131100506;
    /**
     * The secondary-text pairs and the three switch_thumb pairs run unbroken from 2131100586 to
     * 2131100595.
     */
    public static final int secondary_text_default_material_dark = 2131100586;
    public static final int secondary_text_default_material_light = 2131100587;
    public static final int secondary_text_disabled_material_dark = 2131100588;
    public static final int secondary_text_disabled_material_light = 2131100589;
    public static final int switch_thumb_disabled_material_dark = 2131100590;
    public static final int switch_thumb_disabled_material_light = 2131100591;
    public static final int switch_thumb_material_dark = 2131100592;
    public static final int switch_thumb_material_light = 2131100593;
    public static final int switch_thumb_normal_material_dark = 2131100594;
    public static final int switch_thumb_normal_material_light = 2131100595;
    /**
     * The tooltip background pair closes the list at 2131100597 and 2131100598.
     */
    public static final int tooltip_background_dark = 2131100597;
    public static final int tooltip_background_light = 2131100598;
}
