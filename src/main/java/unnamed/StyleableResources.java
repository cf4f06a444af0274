/*
 * Holds attribute ids, index tables and style ids for a coordinator layout and for font-family
 * attributes, arranged like an Android R class. Each int[] in CoordinatorLayoutStyleable lists
 * attribute ids, and the int constants beside it give positions within that array. The arrays are
 * built in a static initializer the first time the nested class is loaded.
 */
package unnamed;

public final class StyleableResources {
    /**
     * Attribute ids. The entries referenced by the styleable arrays appear there with the same
     * values, so each index constant below points at the matching AttrResources id.
     */
    public static final class AttrResources {
        public static final int coordinatorLayoutStyle = 2130968688;
        public static final int font = 2130968737;
        public static final int fontProviderAuthority = 2130968739;
        public static final int fontProviderCerts = 2130968740;
        public static final int fontProviderFetchStrategy = 2130968741;
        public static final int fontProviderFetchTimeout = 2130968742;
        public static final int fontProviderPackage = 2130968743;
        public static final int fontProviderQuery = 2130968744;
        public static final int fontStyle = 2130968745;
        public static final int fontWeight = 2130968746;
        public static final int keylines = 2130968780;
        public static final int layout_anchor = 2130968783;
        public static final int layout_anchorGravity = 2130968784;
        public static final int layout_behavior = 2130968785;
        public static final int layout_dodgeInsetEdges = 2130968788;
        public static final int layout_insetEdge = 2130968789;
        public static final int layout_keyline = 2130968790;
        public static final int statusBarBackground = 2130968978;
    }

    public static final class CoordinatorLayoutStyleable {
        /**
         * The arrays are blank finals, so the static block below must assign each one exactly
         * once. Example: CoordinatorLayout_Layout_layout_behavior is 3, and
         * CoordinatorLayout_Layout[3] holds the same value as AttrResources.layout_behavior.
         */
        public static final int[] CoordinatorLayout;
        public static final int[] CoordinatorLayout_Layout;
        /**
         * Index 0 of CoordinatorLayout_Layout holds an id outside the AttrResources range, not one
         * of this class's attributes. The same holds for indices 0 to 2 of FontFamilyFont.
         */
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily;
        public static final int FontFamilyFont_android_font = 0;
        public static final int[] FontFamilyFont;
        /**
         * Index constants are not declared in index order: FontFamilyFont_android_fontWeight is 1
         * and _fontStyle is 2, matching the array positions rather than alphabetical order.
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public CoordinatorLayoutStyleable() {
        }

        static {
            // Each array is filled in ascending id order, which Android's styled-attribute lookup
            // expects, and the index constants are fixed to those positions. Reordering an array
            // therefore means renumbering its constants too.
            int[] iArr = new int[2];
            iArr[0] = 2130968780;
            iArr[1] = 2130968978;
            CoordinatorLayout = iArr;
            // iArr is reused only as a temporary; each new array is assigned to its final field
            // before iArr points at the next one.
            iArr = new int[7];
            iArr[0] = 16842931;
            iArr[1] = 2130968783;
            iArr[2] = 2130968784;
            iArr[3] = 2130968785;
            iArr[4] = 2130968788;
            iArr[5] = 2130968789;
            iArr[6] = 2130968790;
            CoordinatorLayout_Layout = iArr;
            iArr = new int[6];
            iArr[0] = 2130968739;
            iArr[1] = 2130968740;
            iArr[2] = 2130968741;
            iArr[3] = 2130968742;
            iArr[4] = 2130968743;
            iArr[5] = 2130968744;
            FontFamily = iArr;
            iArr = new int[6];
            iArr[0] = 16844082;
            iArr[1] = 16844083;
            iArr[2] = 16844095;
            iArr[3] = 2130968737;
            iArr[4] = 2130968745;
            iArr[5] = 2130968746;
            FontFamilyFont = iArr;
        }
    }

    /**
     * Style resource ids, held as int literals and so copied into any class that reads them.
     */
    public static final class StyleResources {
        public static final int TextAppearance_Compat_Notification = 2131755319;
        public static final int TextAppearance_Compat_Notification_Info = 2131755320;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755322;
        public static final int TextAppearance_Compat_Notification_Time = 2131755325;
        public static final int TextAppearance_Compat_Notification_Title = 2131755327;
        public static final int Widget_Compat_NotificationActionContainer = 2131755490;
        public static final int Widget_Compat_NotificationActionText = 2131755491;
        public static final int Widget_Support_CoordinatorLayout = 2131755504;
    }
}
