package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableHelper extends DrawableTints {

    /**
     * Multiply-tints with the theme's mdColorTheme100 colour, passing a null alpha.
     */
    public static Drawable getTintedDrawable(Context context, int id) {
        return tintDrawable(context, context.getResources().getDrawable(id), null);
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, Integer alpha){
        int color = ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100);
        return tintDrawableMultiply(drawable, new ColorAlpha(color).getColor(), alpha);
    }
}
