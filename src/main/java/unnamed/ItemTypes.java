/*
 * Defines ItemType, an enum that maps the integer codes -1 to 80 to item kinds. It keeps a static
 * lookup table from code back to type and picks a drawable from Icons.IconIds for each type. The
 * lookup table is filled in a static block after all constants exist, so fromCode works as soon as
 * the enum class has been initialized. getIcon returns 0 for CUSTOM, a dedicated icon pair for
 * each other named type, and the unrecognized pair for every UNRECOGNIZED_ code.
 */
package unnamed;

import android.util.SparseArray;

public final class ItemTypes
{
  public static enum ItemType
  {
    /**
     * -1 is an ordinary SparseArray key, so fromCode(-1) returns this constant.
     */
    UNDEFINED(-1),

    /**
     * getIcon returns 0 for this type, so custom items get no drawable id from the enum.
     */
    CUSTOM(0),

    CATEGORY(1),
    CATEGORY_UP(2),
    ORDER(3),
    LOCATION(4),
    LOCATION_EMPTY(5),

    /**
     * Codes 6 to 25 and 41 to 80 have no case of their own in getIcon, so every one of them gets
     * the unrecognized icon pair.
     */
    UNRECOGNIZED_06(6),
    UNRECOGNIZED_07(7),
    UNRECOGNIZED_08(8),
    UNRECOGNIZED_09(9),
    UNRECOGNIZED_10(10),

    UNRECOGNIZED_11(11),
    UNRECOGNIZED_12(12),
    UNRECOGNIZED_13(13),
    UNRECOGNIZED_14(14),
    UNRECOGNIZED_15(15),

    UNRECOGNIZED_16(16),
    UNRECOGNIZED_17(17),
    UNRECOGNIZED_18(18),
    UNRECOGNIZED_19(19),
    UNRECOGNIZED_20(20),

    UNRECOGNIZED_21(21),
    UNRECOGNIZED_22(22),
    UNRECOGNIZED_23(23),
    UNRECOGNIZED_24(24),
    UNRECOGNIZED_25(25),

    BACKED(26),
    BEVERAGE(27),
    BREAKFAST(28),
    BURGER(29),
    CHICKEN(30),

    DESSERT(31),
    DRINKS(32),
    EMPTY(33),
    FISH(34),
    MEAT(35),

    PASTA(36),
    PIZZA(37),
    SUSHI(38),
    TRAY(39),
    WINE(40),

    UNRECOGNIZED_41(41),
    UNRECOGNIZED_42(42),
    UNRECOGNIZED_43(43),
    UNRECOGNIZED_44(44),
    UNRECOGNIZED_45(45),

    UNRECOGNIZED_46(46),
    UNRECOGNIZED_47(47),
    UNRECOGNIZED_48(48),
    UNRECOGNIZED_49(49),
    UNRECOGNIZED_50(50),

    UNRECOGNIZED_51(51),
    UNRECOGNIZED_52(52),
    UNRECOGNIZED_53(53),
    UNRECOGNIZED_54(54),
    UNRECOGNIZED_55(55),

    UNRECOGNIZED_56(56),
    UNRECOGNIZED_57(57),
    UNRECOGNIZED_58(58),
    UNRECOGNIZED_59(59),
    UNRECOGNIZED_60(60),

    UNRECOGNIZED_61(61),
    UNRECOGNIZED_62(62),
    UNRECOGNIZED_63(63),
    UNRECOGNIZED_64(64),
    UNRECOGNIZED_65(65),

    UNRECOGNIZED_66(66),
    UNRECOGNIZED_67(67),
    UNRECOGNIZED_68(68),
    UNRECOGNIZED_69(69),
    UNRECOGNIZED_70(70),

    UNRECOGNIZED_71(71),
    UNRECOGNIZED_72(72),
    UNRECOGNIZED_73(73),
    UNRECOGNIZED_74(74),
    UNRECOGNIZED_75(75),

    UNRECOGNIZED_76(76),
    UNRECOGNIZED_77(77),
    UNRECOGNIZED_78(78),
    UNRECOGNIZED_79(79),
    UNRECOGNIZED_80(80);

    private ItemType(int code) { this.code = code; }
    /**
     * Sized to the 82 constants, so the static block fills it without resizing. Static fields of
     * an enum are initialized after its constants and in text order, so this array exists before
     * the static block below runs. An enum constructor cannot touch static fields, which is why
     * the table is not filled there.
     */
    private static SparseArray<ItemType> typesByCode =
      new SparseArray<ItemType>(ItemType.values().length);
    /**
     * The code that fromCode maps back to this constant. Each constant's code is distinct, so each
     * key in the table holds exactly one type.
     */
    public int code;

    // returns null for codes without a type
    public static ItemType fromCode(int code)
    {
      // SparseArray.get does a binary search over the sorted keys; for example, fromCode(35) gives
      // MEAT and fromCode(81) gives null.
      return typesByCode.get(code);
    }
    static
    {
      // Puts each constant under its own code. No two constants share a code, so no entry replaces
      // another.
      for(ItemType type : ItemType.values())
        typesByCode.put(type.code, type);
    }

    /**
     * True selects the xxxhdpi drawable and false the hdpi one; for example, PIZZA with true gives
     * Icons.IconIds.ic_pizza_xxxhdpi.
     */
    public final int getIcon(boolean largeIconSize)
    {
      int iconId;

      switch(this)
      {
        case CUSTOM:
          // 0 is never a valid Android resource id, so callers can test for it to detect the
          // missing icon.
          iconId = 0;
          break;
        case UNDEFINED:
          iconId = largeIconSize
            ? Icons.IconIds.ic_undefined_xxxhdpi
            : Icons.IconIds.ic_undefined_hdpi;
          break;
        case CATEGORY:
          iconId = largeIconSize
            ? Icons.IconIds.ic_category_xxxhdpi
            : Icons.IconIds.ic_category_hdpi;
          break;
        case CATEGORY_UP:
          iconId = largeIconSize
            ? Icons.IconIds.ic_category_up_xxxhdpi
            : Icons.IconIds.ic_category_up_hdpi;
          break;
        case ORDER:
          iconId = largeIconSize
            ? Icons.IconIds.ic_order_xxxhdpi
            : Icons.IconIds.ic_order_hdpi;
          break;
        case LOCATION:
          iconId = largeIconSize
            ? Icons.IconIds.ic_location_xxxhdpi
            : Icons.IconIds.ic_location_hdpi;
          break;
        case LOCATION_EMPTY:
          iconId = largeIconSize
            ? Icons.IconIds.ic_location_empty_xxxhdpi
            : Icons.IconIds.ic_location_empty_hdpi;
          break;
        case BACKED:
          iconId = largeIconSize
            ? Icons.IconIds.ic_backed_xxxhdpi
            : Icons.IconIds.ic_backed_hdpi;
          break;
        case BEVERAGE:
          iconId = largeIconSize
            ? Icons.IconIds.ic_beverage_xxxhdpi
            : Icons.IconIds.ic_beverage_hdpi;
          break;
        case BREAKFAST:
          iconId = largeIconSize
            ? Icons.IconIds.ic_breakfast_xxxhdpi
            : Icons.IconIds.ic_breakfast_hdpi;
          break;
        case BURGER:
          iconId = largeIconSize
            ? Icons.IconIds.ic_burger_xxxhdpi
            : Icons.IconIds.ic_burger_hdpi;
          break;
        case CHICKEN:
          iconId = largeIconSize
            ? Icons.IconIds.ic_chicken_xxxhdpi
            : Icons.IconIds.ic_chicken_hdpi;
          break;
        case DESSERT:
          iconId = largeIconSize
            ? Icons.IconIds.ic_dessert_xxxhdpi
            : Icons.IconIds.ic_dessert_hdpi;
          break;
        case DRINKS:
          iconId = largeIconSize
            ? Icons.IconIds.ic_drinks_xxxhdpi
            : Icons.IconIds.ic_drinks_hdpi;
          break;
        case EMPTY:
          iconId = largeIconSize
            ? Icons.IconIds.ic_empty_xxxhdpi
            : Icons.IconIds.ic_empty_hdpi;
          break;
        case FISH:
          iconId = largeIconSize
            ? Icons.IconIds.ic_fish_xxxhdpi
            : Icons.IconIds.ic_fish_hdpi;
          break;
        case MEAT:
          iconId = largeIconSize
            ? Icons.IconIds.ic_meat_xxxhdpi
            : Icons.IconIds.ic_meat_hdpi;
          break;
        case PASTA:
          iconId = largeIconSize
            ? Icons.IconIds.ic_pasta_xxxhdpi
            : Icons.IconIds.ic_pasta_hdpi;
          break;
        case PIZZA:
          iconId = largeIconSize
            ? Icons.IconIds.ic_pizza_xxxhdpi
            : Icons.IconIds.ic_pizza_hdpi;
          break;
        case SUSHI:
          iconId = largeIconSize
            ? Icons.IconIds.ic_sushi_xxxhdpi
            : Icons.IconIds.ic_sushi_hdpi;
          break;
        case TRAY:
          iconId = largeIconSize
            ? Icons.IconIds.ic_tray_xxxhdpi
            : Icons.IconIds.ic_tray_hdpi;
          break;
        case WINE:
          iconId = largeIconSize
            ? Icons.IconIds.ic_wine_xxxhdpi
            : Icons.IconIds.ic_wine_hdpi;
          break;
        // Reached only by the UNRECOGNIZED_ constants, since every other constant has a case of
        // its own above.
        default:
          iconId = largeIconSize
            ? Icons.IconIds.ic_unrecognized_xxxhdpi
            : Icons.IconIds.ic_unrecognized_hdpi;
          break;
      }
      return iconId;
    }
  }
}
