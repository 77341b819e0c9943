/*
 * Maps color resource names to fixed integer ids, held as public static final ints. Most are
 * constant expressions that javac copies into any class that reads them. A few are blank finals
 * set in a static initializer, so reading those is a real field access, resolved when this class
 * is initialized. Other classes see a change to an inline value only after they are recompiled.
 */
package app.purchase;

/**
 * No constructor is declared, so Java supplies a public no-argument one, though every member is
 * static and nothing needs an instance.
 */
public final class ColorResources {
   /**
    * Values rise in declaration order. Counting the eight set in the static block, they run
    * without a gap from 2131099648 here to 2131099676.
    */
   public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
   public static final int abc_background_cache_hint_selector_material_light = 2131099649;
   public static final int abc_btn_colored_borderless_text_material = 2131099650;
   public static final int abc_btn_colored_text_material = 2131099651;
   public static final int abc_color_highlight_material = 2131099652;
   /**
    * A blank final with no initializer, so the static block below must assign it exactly once or
    * compilation fails. Because it is not a constant variable, it cannot be used as a switch case
    * label.
    */
   public static final int abc_decor_view_status_guard;
   public static final int abc_decor_view_status_guard_light;
   public static final int abc_hint_foreground_material_dark = 2131099655;
   public static final int abc_hint_foreground_material_light = 2131099656;
   public static final int abc_primary_text_disable_only_material_dark = 2131099657;
   public static final int abc_primary_text_disable_only_material_light = 2131099658;
   public static final int abc_primary_text_material_dark = 2131099659;
   public static final int abc_primary_text_material_light = 2131099660;
   public static final int abc_search_url_text = 2131099661;
   public static final int abc_search_url_text_normal = 2131099662;
   public static final int abc_search_url_text_pressed = 2131099663;
   public static final int abc_search_url_text_selected = 2131099664;
   public static final int abc_secondary_text_material_dark = 2131099665;
   public static final int abc_secondary_text_material_light = 2131099666;
   /**
    * These six get their values, 2131099667 through 2131099672, only in the static block. That
    * fills the hole between abc_secondary_text_material_light at 2131099666 and
    * accent_material_dark at 2131099673.
    */
   public static final int abc_tint_btn_checkable;
   public static final int abc_tint_default;
   public static final int abc_tint_edittext;
   public static final int abc_tint_seek_thumb;
   public static final int abc_tint_spinner;
   public static final int abc_tint_switch_track;
   public static final int accent_material_dark = 2131099673;
   public static final int accent_material_light = 2131099674;
   public static final int androidx_core_ripple_material_light = 2131099675;
   public static final int androidx_core_secondary_text_default_material_light = 2131099676;
   /**
    * From here the sequence has gaps, with 2131099677 and 2131099680 skipped, so code must refer
    * to ids by name rather than count from a neighbour.
    */
   public static final int background_floating_material_dark = 2131099678;
   public static final int background_floating_material_light = 2131099679;
   public static final int background_material_dark = 2131099681;
   public static final int background_material_light = 2131099682;
   public static final int bright_foreground_disabled_material_dark = 2131099688;
   public static final int bright_foreground_disabled_material_light = 2131099689;
   public static final int bright_foreground_inverse_material_dark = 2131099690;
   public static final int bright_foreground_inverse_material_light = 2131099691;
   public static final int bright_foreground_material_dark = 2131099692;
   public static final int bright_foreground_material_light = 2131099693;
   public static final int button_material_dark = 2131099698;
   public static final int button_material_light = 2131099699;
   /**
    * A larger jump: button_material_light ends at 2131099699 and this entry starts at 2131099756.
    */
   public static final int dim_foreground_disabled_material_dark = 2131099756;
   public static final int dim_foreground_disabled_material_light = 2131099757;
   public static final int dim_foreground_material_dark = 2131099758;
   public static final int dim_foreground_material_light = 2131099759;
   public static final int error_color_material_dark = 2131099760;
   public static final int error_color_material_light = 2131099761;
   public static final int foreground_material_dark = 2131099763;
   public static final int foreground_material_light = 2131099764;
   public static final int highlighted_text_material_dark = 2131099775;
   public static final int highlighted_text_material_light = 2131099776;
   public static final int material_blue_grey_800 = 2131099779;
   public static final int material_blue_grey_900 = 2131099780;
   public static final int material_blue_grey_950 = 2131099781;
   public static final int material_deep_teal_200 = 2131099782;
   public static final int material_deep_teal_500 = 2131099783;
   public static final int material_grey_100 = 2131099784;
   public static final int material_grey_300 = 2131099785;
   public static final int material_grey_50 = 2131099786;
   public static final int material_grey_600 = 2131099787;
   public static final int material_grey_800 = 2131099788;
   public static final int material_grey_850 = 2131099789;
   public static final int material_grey_900 = 2131099790;
   /**
    * Another jump, from material_grey_900 at 2131099790 to 2131099864, with the numbers still
    * rising in declaration order.
    */
   public static final int notification_action_color_filter = 2131099864;
   public static final int notification_icon_bg_color = 2131099865;
   public static final int primary_dark_material_dark = 2131099878;
   public static final int primary_dark_material_light = 2131099879;
   public static final int primary_material_dark = 2131099880;
   public static final int primary_material_light = 2131099881;
   public static final int primary_text_default_material_dark = 2131099883;
   public static final int primary_text_default_material_light = 2131099884;
   public static final int primary_text_disabled_material_dark = 2131099885;
   public static final int primary_text_disabled_material_light = 2131099886;
   public static final int ripple_material_dark = 2131099889;
   public static final int ripple_material_light = 2131099890;
   public static final int secondary_text_default_material_dark = 2131099897;
   public static final int secondary_text_default_material_light = 2131099898;
   public static final int secondary_text_disabled_material_dark = 2131099899;
   public static final int secondary_text_disabled_material_light = 2131099900;
   public static final int switch_thumb_disabled_material_dark = 2131099906;
   public static final int switch_thumb_disabled_material_light = 2131099907;
   public static final int switch_thumb_material_dark = 2131099908;
   public static final int switch_thumb_material_light = 2131099909;
   public static final int switch_thumb_normal_material_dark = 2131099910;
   public static final int switch_thumb_normal_material_light = 2131099911;
   public static final int tooltip_background_dark = 2131099914;
   /**
    * The largest value in the class, 2131099915; every id here lies between 2131099648 and this
    * one.
    */
   public static final int tooltip_background_light = 2131099915;

   static {
      // Runs once, when the class is first initialized, for example on the first read of one of
      // these eight fields. Reading an inline constant does not initialize the class, because its
      // value is already copied into the reader.
      abc_decor_view_status_guard = 2131099653;
      abc_decor_view_status_guard_light = 2131099654;
      // Assigned in the same ascending order as the declarations, continuing the run after
      // abc_secondary_text_material_light.
      abc_tint_btn_checkable = 2131099667;
      abc_tint_default = 2131099668;
      abc_tint_edittext = 2131099669;
      abc_tint_seek_thumb = 2131099670;
      abc_tint_spinner = 2131099671;
      abc_tint_switch_track = 2131099672;
   }
}
