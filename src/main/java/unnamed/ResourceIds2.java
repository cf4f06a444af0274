/*
 * Holds fixed integer ids for resources and attributes, grouped by resource kind into nested
 * classes, for code that looks resources up by id. Each value is a key into the packaged resource
 * table, so it must equal the id given to that resource, or the lookup fails or finds a different
 * resource. The Styleable arrays come with index constants that give positions inside them, for
 * reading attribute values from a TypedArray obtained with the same array.
 */
package unnamed;

public final class ResourceIds2 {

    /**
     * Attribute id arrays and their index constants; an index is only meaningful with the array
     * named by its prefix.
     */
    public static final class Styleable {

        /**
         * Six attribute ids; the FontFamily_ indexes 0 to 5 follow the array order, so
         * FontFamily_fontProviderQuery = 5 selects the last entry.
         */
        public static final int[] FontFamily = {
            0x7f0400a3, 0x7f0400a4, 0x7f0400a5, 0x7f0400a6,
            0x7f0400a7, 0x7f0400a8
        };
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int FontFamily_fontProviderPackage = 0x00000004;
        public static final int FontFamily_fontProviderQuery = 0x00000005;

        /**
         * Unlike FontFamily, the indexes do not follow declaration order: android_fontWeight is 1
         * and android_fontStyle is 2, so the second array entry belongs to weight and the third to
         * style.
         */
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x7f0400a1,
            0x7f0400a9, 0x7f0400aa
        };
        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        /**
         * Indexes 3 to 5 cover the attributes without the android_ prefix, the last three entries
         * of the array.
         */
        public static final int FontFamilyFont_font = 0x00000003;
        public static final int FontFamilyFont_fontStyle = 0x00000004;
        public static final int FontFamilyFont_fontWeight = 0x00000005;

    }

    /**
     * Id of a string resource, resolved through Resources.getString.
     */
    public static final class StringRes {
        public static final int status_bar_notification_info_overflow = 0x7f0f0419;
    }

    /**
     * Layout resource ids, for inflating views.
     */
    public static final class LayoutRes {
        public static final int notification_action = 0x7f0b00b4;
        public static final int notification_action_tombstone = 0x7f0b00b5;
        public static final int notification_template_custom_big = 0x7f0b00bc;
        public static final int notification_template_icon_group = 0x7f0b00bd;
        public static final int notification_template_part_chronometer = 0x7f0b00c1;
        public static final int notification_template_part_time = 0x7f0b00c2;
    }

    /**
     * Integer resource id, read through Resources.getInteger.
     */
    public static final class IntegerRes {
        public static final int status_bar_notification_info_maxnum = 0x7f0a0011;
    }

    /**
     * View ids for findViewById; no two values in this group are equal.
     */
    public static final class IdRes {

        public static final int action_container = 0x7f090042;
        public static final int action_divider = 0x7f090044;
        public static final int action_image = 0x7f090045;
        public static final int action_text = 0x7f09004b;
        public static final int actions = 0x7f09004c;
        public static final int async = 0x7f090055;
        
        public static final int blocking = 0x7f09005a;
        public static final int chronometer = 0x7f0900f3;
        
        public static final int forever = 0x7f09014b;
        public static final int icon = 0x7f090159;
        public static final int icon_group = 0x7f09015a;

        public static final int info = 0x7f090183;
        
        public static final int italic = 0x7f090186;

        public static final int line1 = 0x7f0901f8;
        public static final int line3 = 0x7f0901f9;

        public static final int normal = 0x7f0902c8;
        public static final int notification_background = 0x7f0902c9;

        public static final int notification_main_column = 0x7f0902ca;
        public static final int notification_main_column_container = 0x7f0902cb;
        public static final int right_icon = 0x7f090325;
        public static final int right_side = 0x7f090326;
        public static final int tag_transition_group = 0x7f09035e;
        public static final int text = 0x7f09035f;
        public static final int text2 = 0x7f090361;
        public static final int time = 0x7f090369;
        public static final int title = 0x7f09036a;
    }

    /**
     * Drawable resource ids, loaded through Resources.getDrawable or ContextCompat.getDrawable.
     */
    public static final class DrawableRes {
        public static final int notification_action_background = 0x7f0801c0;
        public static final int notification_bg = 0x7f0801c1;
        public static final int notification_bg_low = 0x7f0801c2;
        public static final int notification_bg_low_normal = 0x7f0801c3;
        public static final int notification_bg_low_pressed = 0x7f0801c4;
        public static final int notification_bg_normal = 0x7f0801c5;
        public static final int notification_bg_normal_pressed = 0x7f0801c6;

        public static final int notification_icon_background = 0x7f0801c7;
        public static final int notification_template_icon_bg = 0x7f0801c8;
        public static final int notification_template_icon_low_bg = 0x7f0801c9;
        public static final int notification_tile_bg = 0x7f0801ca;

        public static final int notify_panel_notification_icon_bg = 0x7f0801cb;
    }

    /**
     * Dimension resource ids; Resources.getDimension or getDimensionPixelSize converts the stored
     * value, such as dp, to pixels for the current density.
     */
    public static final class DimenRes {
        public static final int compat_button_inset_horizontal_material = 0x7f070058;
        public static final int compat_button_inset_vertical_material = 0x7f070059;
        public static final int compat_button_padding_horizontal_material = 0x7f07005a;
        public static final int compat_button_padding_vertical_material = 0x7f07005b;
        public static final int compat_control_corner_material = 0x7f07005c;

        public static final int notification_action_icon_size = 0x7f0700bc;
        public static final int notification_action_text_size = 0x7f0700bd;

        public static final int notification_big_circle_margin = 0x7f0700be;
        public static final int notification_content_margin_start = 0x7f0700bf;
        public static final int notification_large_icon_height = 0x7f0700c0;
        public static final int notification_large_icon_width = 0x7f0700c1;

        public static final int notification_main_column_padding_top = 0x7f0700c2;
        public static final int notification_media_narrow_margin = 0x7f0700c3;
        public static final int notification_right_icon_size = 0x7f0700c4;
        public static final int notification_right_side_padding_top = 0x7f0700c5;
        public static final int notification_small_icon_background_padding = 0x7f0700c6;
        public static final int notification_small_icon_size_as_large = 0x7f0700c7;
        public static final int notification_subtext_size = 0x7f0700c8;
        public static final int notification_top_pad = 0x7f0700c9;
        public static final int notification_top_pad_large_text = 0x7f0700ca;
    }

    /**
     * Colour resource ids, turned into ARGB ints by getColor, as in DisplayUtils.getColor.
     */
    public static final class ColorRes {

        public static final int notification_action_color_filter = 0x7f0600a5;

        public static final int notification_icon_bg_color = 0x7f0600a6;
        public static final int ripple_material_light = 0x7f0600c1;
        public static final int secondary_text_default_material_light = 0x7f0600c3;

    }
}
