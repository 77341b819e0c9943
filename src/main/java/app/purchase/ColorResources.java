package app.purchase;

/**
 * Each constant is an Android color resource ID. It must equal the ID the build assigned to that
 * resource, or lookups through it resolve to another entry or fail, so each is read from the R
 * class of appcompat or core.
 */
public final class ColorResources {
   public static final int abc_background_cache_hint_selector_material_dark = androidx.appcompat.R.color.abc_background_cache_hint_selector_material_dark;
   public static final int abc_background_cache_hint_selector_material_light = androidx.appcompat.R.color.abc_background_cache_hint_selector_material_light;
   public static final int abc_btn_colored_borderless_text_material = androidx.appcompat.R.color.abc_btn_colored_borderless_text_material;
   public static final int abc_btn_colored_text_material = androidx.appcompat.R.color.abc_btn_colored_text_material;
   public static final int abc_color_highlight_material = androidx.appcompat.R.color.abc_color_highlight_material;
   /**
    * This field and the other tint and status-guard fields below have no initializer here. They
    * are set in the static block instead, so they are not compile-time constants. Callers
    * therefore read them at run time rather than inlining the value. They also cannot be used as
    * switch case labels, unlike the fields with inline values.
    */
   public static final int abc_decor_view_status_guard;
   public static final int abc_decor_view_status_guard_light;
   public static final int abc_hint_foreground_material_dark = androidx.appcompat.R.color.abc_hint_foreground_material_dark;
   public static final int abc_hint_foreground_material_light = androidx.appcompat.R.color.abc_hint_foreground_material_light;
   public static final int abc_primary_text_disable_only_material_dark = androidx.appcompat.R.color.abc_primary_text_disable_only_material_dark;
   public static final int abc_primary_text_disable_only_material_light = androidx.appcompat.R.color.abc_primary_text_disable_only_material_light;
   public static final int abc_primary_text_material_dark = androidx.appcompat.R.color.abc_primary_text_material_dark;
   public static final int abc_primary_text_material_light = androidx.appcompat.R.color.abc_primary_text_material_light;
   public static final int abc_search_url_text = androidx.appcompat.R.color.abc_search_url_text;
   public static final int abc_search_url_text_normal = androidx.appcompat.R.color.abc_search_url_text_normal;
   public static final int abc_search_url_text_pressed = androidx.appcompat.R.color.abc_search_url_text_pressed;
   public static final int abc_search_url_text_selected = androidx.appcompat.R.color.abc_search_url_text_selected;
   public static final int abc_secondary_text_material_dark = androidx.appcompat.R.color.abc_secondary_text_material_dark;
   public static final int abc_secondary_text_material_light = androidx.appcompat.R.color.abc_secondary_text_material_light;
   public static final int abc_tint_btn_checkable;
   public static final int abc_tint_default;
   public static final int abc_tint_edittext;
   public static final int abc_tint_seek_thumb;
   public static final int abc_tint_spinner;
   public static final int abc_tint_switch_track;
   public static final int accent_material_dark = androidx.appcompat.R.color.accent_material_dark;
   public static final int accent_material_light = androidx.appcompat.R.color.accent_material_light;
   public static final int androidx_core_ripple_material_light = androidx.core.R.color.androidx_core_ripple_material_light;
   public static final int androidx_core_secondary_text_default_material_light = androidx.core.R.color.androidx_core_secondary_text_default_material_light;
   public static final int background_floating_material_dark = androidx.appcompat.R.color.background_floating_material_dark;
   public static final int background_floating_material_light = androidx.appcompat.R.color.background_floating_material_light;
   public static final int background_material_dark = androidx.appcompat.R.color.background_material_dark;
   public static final int background_material_light = androidx.appcompat.R.color.background_material_light;
   public static final int bright_foreground_disabled_material_dark = androidx.appcompat.R.color.bright_foreground_disabled_material_dark;
   public static final int bright_foreground_disabled_material_light = androidx.appcompat.R.color.bright_foreground_disabled_material_light;
   public static final int bright_foreground_inverse_material_dark = androidx.appcompat.R.color.bright_foreground_inverse_material_dark;
   public static final int bright_foreground_inverse_material_light = androidx.appcompat.R.color.bright_foreground_inverse_material_light;
   public static final int bright_foreground_material_dark = androidx.appcompat.R.color.bright_foreground_material_dark;
   public static final int bright_foreground_material_light = androidx.appcompat.R.color.bright_foreground_material_light;
   public static final int button_material_dark = androidx.appcompat.R.color.button_material_dark;
   public static final int button_material_light = androidx.appcompat.R.color.button_material_light;
   public static final int dim_foreground_disabled_material_dark = androidx.appcompat.R.color.dim_foreground_disabled_material_dark;
   public static final int dim_foreground_disabled_material_light = androidx.appcompat.R.color.dim_foreground_disabled_material_light;
   public static final int dim_foreground_material_dark = androidx.appcompat.R.color.dim_foreground_material_dark;
   public static final int dim_foreground_material_light = androidx.appcompat.R.color.dim_foreground_material_light;
   public static final int error_color_material_dark = androidx.appcompat.R.color.error_color_material_dark;
   public static final int error_color_material_light = androidx.appcompat.R.color.error_color_material_light;
   public static final int foreground_material_dark = androidx.appcompat.R.color.foreground_material_dark;
   public static final int foreground_material_light = androidx.appcompat.R.color.foreground_material_light;
   public static final int highlighted_text_material_dark = androidx.appcompat.R.color.highlighted_text_material_dark;
   public static final int highlighted_text_material_light = androidx.appcompat.R.color.highlighted_text_material_light;
   public static final int material_blue_grey_800 = androidx.appcompat.R.color.material_blue_grey_800;
   public static final int material_blue_grey_900 = androidx.appcompat.R.color.material_blue_grey_900;
   public static final int material_blue_grey_950 = androidx.appcompat.R.color.material_blue_grey_950;
   public static final int material_deep_teal_200 = androidx.appcompat.R.color.material_deep_teal_200;
   public static final int material_deep_teal_500 = androidx.appcompat.R.color.material_deep_teal_500;
   public static final int material_grey_100 = androidx.appcompat.R.color.material_grey_100;
   public static final int material_grey_300 = androidx.appcompat.R.color.material_grey_300;
   public static final int material_grey_50 = androidx.appcompat.R.color.material_grey_50;
   public static final int material_grey_600 = androidx.appcompat.R.color.material_grey_600;
   public static final int material_grey_800 = androidx.appcompat.R.color.material_grey_800;
   public static final int material_grey_850 = androidx.appcompat.R.color.material_grey_850;
   public static final int material_grey_900 = androidx.appcompat.R.color.material_grey_900;
   public static final int notification_action_color_filter = androidx.core.R.color.notification_action_color_filter;
   public static final int notification_icon_bg_color = androidx.core.R.color.notification_icon_bg_color;
   public static final int primary_dark_material_dark = androidx.appcompat.R.color.primary_dark_material_dark;
   public static final int primary_dark_material_light = androidx.appcompat.R.color.primary_dark_material_light;
   public static final int primary_material_dark = androidx.appcompat.R.color.primary_material_dark;
   public static final int primary_material_light = androidx.appcompat.R.color.primary_material_light;
   public static final int primary_text_default_material_dark = androidx.appcompat.R.color.primary_text_default_material_dark;
   public static final int primary_text_default_material_light = androidx.appcompat.R.color.primary_text_default_material_light;
   public static final int primary_text_disabled_material_dark = androidx.appcompat.R.color.primary_text_disabled_material_dark;
   public static final int primary_text_disabled_material_light = androidx.appcompat.R.color.primary_text_disabled_material_light;
   public static final int ripple_material_dark = androidx.appcompat.R.color.ripple_material_dark;
   public static final int ripple_material_light = androidx.appcompat.R.color.ripple_material_light;
   public static final int secondary_text_default_material_dark = androidx.appcompat.R.color.secondary_text_default_material_dark;
   public static final int secondary_text_default_material_light = androidx.appcompat.R.color.secondary_text_default_material_light;
   public static final int secondary_text_disabled_material_dark = androidx.appcompat.R.color.secondary_text_disabled_material_dark;
   public static final int secondary_text_disabled_material_light = androidx.appcompat.R.color.secondary_text_disabled_material_light;
   public static final int switch_thumb_disabled_material_dark = androidx.appcompat.R.color.switch_thumb_disabled_material_dark;
   public static final int switch_thumb_disabled_material_light = androidx.appcompat.R.color.switch_thumb_disabled_material_light;
   public static final int switch_thumb_material_dark = androidx.appcompat.R.color.switch_thumb_material_dark;
   public static final int switch_thumb_material_light = androidx.appcompat.R.color.switch_thumb_material_light;
   public static final int switch_thumb_normal_material_dark = androidx.appcompat.R.color.switch_thumb_normal_material_dark;
   public static final int switch_thumb_normal_material_light = androidx.appcompat.R.color.switch_thumb_normal_material_light;
   public static final int tooltip_background_dark = androidx.appcompat.R.color.tooltip_background_dark;
   public static final int tooltip_background_light = androidx.appcompat.R.color.tooltip_background_light;

   static {
      abc_decor_view_status_guard = androidx.appcompat.R.color.abc_decor_view_status_guard;
      abc_decor_view_status_guard_light = androidx.appcompat.R.color.abc_decor_view_status_guard_light;
      abc_tint_btn_checkable = androidx.appcompat.R.color.abc_tint_btn_checkable;
      abc_tint_default = androidx.appcompat.R.color.abc_tint_default;
      abc_tint_edittext = androidx.appcompat.R.color.abc_tint_edittext;
      abc_tint_seek_thumb = androidx.appcompat.R.color.abc_tint_seek_thumb;
      abc_tint_spinner = androidx.appcompat.R.color.abc_tint_spinner;
      abc_tint_switch_track = androidx.appcompat.R.color.abc_tint_switch_track;
   }
}
