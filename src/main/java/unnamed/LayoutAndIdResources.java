/*
 * Groups integer resource ids into two nested holder classes so other code can name them:
 * IdResources for view ids and LayoutResources for layout ids. CellRowAdapter is the reader here,
 * inflating LayoutResources.bucket_element for each new cell and then looking up
 * IdResources.lyt_cell and lyt_cell_shadow inside the inflated view. Three entries take their
 * values from fields of the generated R class, while every other entry is an int literal. The
 * outer class holds no fields or methods of its own and serves only as a namespace.
 */
package unnamed;

/**
 * Declared final and never instantiated in this code; callers read the nested constants
 * statically, as in LayoutAndIdResources.IdResources.lyt_cell.
 */
public final class LayoutAndIdResources {
    /**
     * View ids for use with findViewById on an inflated layout. getCellView passes lyt_cell and
     * lyt_cell_shadow to the view it has just inflated from bucket_element, so both ids must exist
     * in that layout or the lookups return null.
     */
    public static final class IdResources {
        /**
         * Every entry in this class except lyt_cell and lyt_cell_shadow is an int literal. Java
         * treats a static final int initialised with a literal as a compile-time constant and
         * copies the value into each class that reads it, so changing one of these values only
         * takes effect in readers that are recompiled.
         */
        public static final int action_bar = 2131296263;
        public static final int action_bar_activity_content = 2131296264;
        public static final int action_bar_container = 2131296271;
        public static final int action_bar_root = 2131296302;
        public static final int action_bar_spinner = 2131296310;
        public static final int action_bar_subtitle = 2131296311;
        public static final int action_bar_title = 2131296316;
        public static final int action_container = 2131296322;
        public static final int action_context_bar = 2131296323;
        public static final int action_divider = 2131296324;
        public static final int action_image = 2131296325;
        public static final int action_menu_divider = 2131296326;
        public static final int action_menu_presenter = 2131296327;
        public static final int action_mode_bar = 2131296328;
        public static final int action_mode_bar_stub = 2131296329;
        public static final int action_mode_close_button = 2131296330;
        public static final int action_text = 2131296331;
        public static final int actions = 2131296332;
        public static final int activity_chooser_view_content = 2131296333;
        public static final int add = 2131296334;
        public static final int alertTitle = 2131296336;
        public static final int async = 2131296341;
        public static final int blocking = 2131296346;
        public static final int bottom = 2131296347;
        public static final int buttonPanel = 2131296421;
        public static final int checkbox = 2131296428;
        public static final int chronometer = 2131296499;
        public static final int contentPanel = 2131296508;
        public static final int custom = 2131296512;
        public static final int customPanel = 2131296513;
        public static final int decor_content_parent = 2131296515;
        public static final int default_activity_button = 2131296516;
        public static final int edit_query = 2131296556;
        public static final int end = 2131296559;
        public static final int expand_activities_button = 2131296565;
        public static final int expanded_menu = 2131296566;
        public static final int forever = 2131296587;
        public static final int hdpi = 2131296595;
        public static final int home = 2131296598;
        public static final int icon = 2131296601;
        public static final int icon_group = 2131296602;
        public static final int image = 2131296605;
        public static final int info = 2131296643;
        public static final int italic = 2131296646;
        public static final int ldpi = 2131296758;
        public static final int left = 2131296759;
        public static final int line1 = 2131296760;
        public static final int line3 = 2131296761;
        public static final int listMode = 2131296764;
        public static final int list_item = 2131296766;
        /**
         * lyt_cell is equal to R.id.lyt_cell rather than to a literal, so it tracks the id the
         * build assigns to that view. getCellView uses it to find the cell body and sets its
         * background to the platform white colour.
         */
        public static final int lyt_cell = R.id.lyt_cell;
        /**
         * lyt_cell_shadow, also taken from R.id, names the view whose background getCellView
         * replaces. The new background is a top-to-bottom linear GradientDrawable running from the
         * mdColorTheme100 theme colour, passed through colorWithAlphaPercent with 50, to
         * transparent. The radii array rounds only the two bottom corners, by 3 dp converted to
         * pixels.
         */
        public static final int lyt_cell_shadow = R.id.lyt_cell_shadow;
        public static final int mdpi = 2131296953;
        public static final int message = 2131296958;
        public static final int multiply = 2131296962;
        public static final int none = 2131296967;
        public static final int normal = 2131296968;
        public static final int notification_background = 2131296969;
        public static final int notification_main_column = 2131296970;
        public static final int notification_main_column_container = 2131296971;
        public static final int parentPanel = 2131297030;
        public static final int prev_background_padding = 2131297048;
        public static final int progress_circular = 2131297051;
        public static final int progress_horizontal = 2131297052;
        public static final int radio = 2131297055;
        public static final int right = 2131297060;
        public static final int right_icon = 2131297061;
        public static final int right_side = 2131297062;
        public static final int screen = 2131297067;
        public static final int scrollIndicatorDown = 2131297069;
        public static final int scrollIndicatorUp = 2131297070;
        public static final int scrollView = 2131297071;
        public static final int search_badge = 2131297074;
        public static final int search_bar = 2131297075;
        public static final int search_button = 2131297076;
        public static final int search_close_btn = 2131297077;
        public static final int search_edit_frame = 2131297078;
        public static final int search_go_btn = 2131297079;
        public static final int search_mag_icon = 2131297080;
        public static final int search_plate = 2131297081;
        public static final int search_src_text = 2131297082;
        public static final int search_voice_btn = 2131297083;
        public static final int select_dialog_listview = 2131297087;
        public static final int shortcut = 2131297090;
        public static final int spacer = 2131297104;
        public static final int split_action_bar = 2131297105;
        public static final int src_atop = 2131297106;
        public static final int src_in = 2131297107;
        public static final int src_over = 2131297108;
        public static final int start = 2131297109;
        public static final int submenuarrow = 2131297111;
        public static final int submit_area = 2131297112;
        public static final int tabMode = 2131297116;
        public static final int tag_transition_group = 2131297118;
        public static final int text = 2131297119;
        public static final int text2 = 2131297121;
        public static final int textSpacerNoButtons = 2131297122;
        public static final int textSpacerNoTitle = 2131297123;
        public static final int time = 2131297129;
        public static final int title = 2131297130;
        public static final int titleDividerNoCustom = 2131297131;
        public static final int title_template = 2131297132;
        public static final int top = 2131297135;
        public static final int topPanel = 2131297136;
        public static final int triangle = 2131297145;
        public static final int underline = 2131297265;
        public static final int uniform = 2131297266;
        public static final int up = 2131297267;
        public static final int wrap_content = 2131297281;
        public static final int xhdpi = 2131297282;
    }

    /**
     * Layout resource ids for LayoutInflater.inflate. In this code only bucket_element is
     * inflated; the other entries are int literals with the same compile-time copying as the view
     * ids above.
     */
    public static final class LayoutResources {
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_menu_item_layout = 2131427330;
        public static final int abc_action_menu_layout = 2131427331;
        public static final int abc_action_mode_bar = 2131427332;
        public static final int abc_action_mode_close_item_material = 2131427333;
        public static final int abc_activity_chooser_view = 2131427334;
        public static final int abc_activity_chooser_view_list_item = 2131427335;
        public static final int abc_alert_dialog_button_bar_material = 2131427336;
        public static final int abc_alert_dialog_material = 2131427337;
        public static final int abc_alert_dialog_title_material = 2131427338;
        public static final int abc_dialog_title_material = 2131427339;
        public static final int abc_expanded_menu_layout = 2131427340;
        public static final int abc_list_menu_item_checkbox = 2131427341;
        public static final int abc_list_menu_item_icon = 2131427342;
        public static final int abc_list_menu_item_layout = 2131427343;
        public static final int abc_list_menu_item_radio = 2131427344;
        public static final int abc_popup_menu_header_item_layout = 2131427345;
        public static final int abc_popup_menu_item_layout = 2131427346;
        public static final int abc_screen_content_include = 2131427347;
        public static final int abc_screen_simple = 2131427348;
        public static final int abc_screen_simple_overlay_action_mode = 2131427349;
        public static final int abc_screen_toolbar = 2131427350;
        public static final int abc_search_dropdown_item_icons_2line = 2131427351;
        public static final int abc_search_view = 2131427352;
        public static final int abc_select_dialog_material = 2131427353;
        public static final int abc_tooltip = 2131427354;
        /**
         * bucket_element is equal to R.layout.bucket_element and is the template for each grid
         * cell. getCellView inflates it with a null parent, so any layout params on the layout's
         * root are not applied, and the cell takes whatever params its FrameLayout wrapper gives
         * it.
         */
        public static final int bucket_element = R.layout.bucket_element;
        public static final int notification_action = 2131427508;
        public static final int notification_action_tombstone = 2131427509;
        public static final int notification_template_custom_big = 2131427516;
        public static final int notification_template_icon_group = 2131427517;
        public static final int notification_template_part_chronometer = 2131427521;
        public static final int notification_template_part_time = 2131427522;
        public static final int select_dialog_item_material = 2131427570;
        public static final int select_dialog_multichoice_material = 2131427571;
        public static final int select_dialog_singlechoice_material = 2131427572;
        public static final int support_simple_spinner_dropdown_item = 2131427579;
    }
}
