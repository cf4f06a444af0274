/*
 * Exposes drawable resource ids as constants in the nested IconIds class, with two variants per
 * icon: hdpi and xxxhdpi. ItemTypes.ItemType.getIcon chooses between each pair based on its
 * large-size flag.
 */
package unnamed;

public final class Icons
{
  public static final class IconIds
  {
    /**
     * getIcon returns the hdpi constant of a pair when largeIconSize is false, and the xxxhdpi
     * constant when it is true.
     */
    public static final int ic_category_hdpi = R.drawable.ic_category_hdpi;
    public static final int ic_category_xxxhdpi = R.drawable.ic_category_xxxhdpi;

    /**
     * Pair used by the CATEGORY_UP item type.
     */
    public static final int ic_category_up_hdpi =
      R.drawable.ic_category_up_hdpi;
    public static final int ic_category_up_xxxhdpi =
      R.drawable.ic_category_up_xxxhdpi;

    public static final int ic_order_hdpi = R.drawable.ic_order_hdpi;
    public static final int ic_order_xxxhdpi = R.drawable.ic_order_xxxhdpi;

    public static final int ic_location_hdpi = R.drawable.ic_location_hdpi;
    public static final int ic_location_xxxhdpi =
      R.drawable.ic_location_xxxhdpi;

    /**
     * Pair used by LOCATION_EMPTY, separate from the plain LOCATION pair above.
     */
    public static final int ic_location_empty_hdpi =
      R.drawable.ic_location_empty_hdpi;
    public static final int ic_location_empty_xxxhdpi =
      R.drawable.ic_location_empty_xxxhdpi;

    /**
     * Pair used only by the UNDEFINED item type, code -1.
     */
    public static final int ic_undefined_hdpi = R.drawable.ic_undefined_hdpi;
    public static final int ic_undefined_xxxhdpi = R.drawable.ic_undefined_xxxhdpi;

    /**
     * Fallback pair returned by getIcon's default branch, which every UNRECOGNIZED_ item type
     * reaches.
     */
    public static final int ic_unrecognized_hdpi = R.drawable.ic_unrecognized_hdpi;
    public static final int ic_unrecognized_xxxhdpi = R.drawable.ic_unrecognized_xxxhdpi;

    /**
     * The pairs from here to the end serve the named item types with codes 26 to 40 in ItemType,
     * one pair per type and in the same order.
     */
    public static final int ic_backed_hdpi = R.drawable.ic_backed_hdpi;
    public static final int ic_backed_xxxhdpi = R.drawable.ic_backed_xxxhdpi;

    public static final int ic_beverage_hdpi = R.drawable.ic_beverage_hdpi;
    public static final int ic_beverage_xxxhdpi = R.drawable.ic_beverage_xxxhdpi;

    public static final int ic_breakfast_hdpi = R.drawable.ic_breakfast_hdpi;
    public static final int ic_breakfast_xxxhdpi = R.drawable.ic_breakfast_xxxhdpi;

    public static final int ic_burger_hdpi = R.drawable.ic_burger_hdpi;
    public static final int ic_burger_xxxhdpi = R.drawable.ic_burger_xxxhdpi;

    public static final int ic_chicken_hdpi = R.drawable.ic_chicken_hdpi;
    public static final int ic_chicken_xxxhdpi = R.drawable.ic_chicken_xxxhdpi;

    public static final int ic_dessert_hdpi = R.drawable.ic_dessert_hdpi;
    public static final int ic_dessert_xxxhdpi = R.drawable.ic_dessert_xxxhdpi;

    public static final int ic_drinks_hdpi = R.drawable.ic_drinks_hdpi;
    public static final int ic_drinks_xxxhdpi = R.drawable.ic_drinks_xxxhdpi;

    /**
     * Pair used by the EMPTY type, code 33, not by LOCATION_EMPTY.
     */
    public static final int ic_empty_hdpi = R.drawable.ic_empty_hdpi;
    public static final int ic_empty_xxxhdpi = R.drawable.ic_empty_xxxhdpi;

    public static final int ic_fish_hdpi = R.drawable.ic_fish_hdpi;
    public static final int ic_fish_xxxhdpi = R.drawable.ic_fish_xxxhdpi;

    public static final int ic_meat_hdpi = R.drawable.ic_meat_hdpi;
    public static final int ic_meat_xxxhdpi = R.drawable.ic_meat_xxxhdpi;

    public static final int ic_pasta_hdpi = R.drawable.ic_pasta_hdpi;
    public static final int ic_pasta_xxxhdpi = R.drawable.ic_pasta_xxxhdpi;

    public static final int ic_pizza_hdpi = R.drawable.ic_pizza_hdpi;
    public static final int ic_pizza_xxxhdpi = R.drawable.ic_pizza_xxxhdpi;

    public static final int ic_sushi_hdpi = R.drawable.ic_sushi_hdpi;
    public static final int ic_sushi_xxxhdpi = R.drawable.ic_sushi_xxxhdpi;

    public static final int ic_tray_hdpi = R.drawable.ic_tray_hdpi;
    public static final int ic_tray_xxxhdpi = R.drawable.ic_tray_xxxhdpi;

    /**
     * Last pair, used by WINE, code 40, the highest named code. Adding an icon for a new type
     * needs both a pair here and a case in getIcon; without the case, the type gets the
     * unrecognized pair.
     */
    public static final int ic_wine_hdpi = R.drawable.ic_wine_hdpi;
    public static final int ic_wine_xxxhdpi = R.drawable.ic_wine_xxxhdpi;
  }
}
