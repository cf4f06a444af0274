/*
 * Icon helpers built on DrawableTints. The alias methods taking an inverse flag all return
 * loadThemedDrawable, and those taking a colour all return loadTintedDrawable, so each group
 * behaves identically and callers may use any of its names. The remaining methods tint with the
 * theme's mdColorTheme100 colour or apply an alpha.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableHelper extends DrawableTints {

    public static Drawable getTintedDrawable(Context context, int id) {
        // Loads the resource straight from the context's resources and tints it with the theme
        // colour, passing a null alpha.
        return tintDrawable(context, context.getResources().getDrawable(id), null);
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, Integer alpha){
        int color = ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100);
        // The theme colour is passed through ColorAlpha before the multiply tint; alpha may be
        // null, as getTintedDrawable passes.
        return tintDrawableMultiply(drawable, new ColorAlpha(color).getColor(), alpha);
    }

    /**
     * The colour a built-in icon gets when its stored colour is 0: the theme's mdColorTheme100.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100);
    }

    // An icon in the theme's contrast tint (inverse: for the opposite background).

    public static Drawable getTintedDrawable(Context context, int id, boolean inverse) {
        return loadThemedDrawable(context, id, inverse);
    }

    public static Drawable getDrawable(Context context, int id, boolean inverse) {
        return loadThemedDrawable(context, id, inverse);
    }

    public static Drawable loadDrawable(Context context, int id, boolean inverse) {
        return loadThemedDrawable(context, id, inverse);
    }

    public static Drawable getIconDrawable(Context context, int id, boolean inverse) {
        return loadThemedDrawable(context, id, inverse);
    }

    public static Drawable getTintedDrawableWithFlag(Context context, int id, boolean inverse) {
        return loadThemedDrawable(context, id, inverse);
    }

    public static Drawable getTintedDrawableForTheme(Context context, int id, boolean inverse) {
        return loadThemedDrawable(context, id, inverse);
    }

    /** The themed icon at the given alpha (0 to 255), for an option that is off. */
    public static Drawable loadDrawableWithAlpha(Context context, int id, int alpha) {
        Drawable drawable = loadThemedDrawable(context, id, false);
        // The alpha is set on the drawable that loadThemedDrawable returned, which was loaded with
        // inverse false.
        drawable.setAlpha(alpha);
        return drawable;
    }

    // An icon in the given colour.

    public static Drawable getTintedDrawable(Context context, int id, int color, Integer alpha) {
        return loadTintedDrawable(context, id, color, alpha);
    }

    public static Drawable getTintedIcon(Context context, int id, int color, Integer alpha) {
        return loadTintedDrawable(context, id, color, alpha);
    }

    public static Drawable getTintedDrawableWithAlpha(Context context, int id, int color, Integer alpha) {
        return loadTintedDrawable(context, id, color, alpha);
    }
}
