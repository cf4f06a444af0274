package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawableTints {

    /**
     * Loads a drawable tinted with a {@link LightingColorFilter}.
     *
     * @param inContext   the context to use for loading the drawable.
     * @param inRedId  the resId of the drawable.
     * @param tintColor the color to tint the drawable.
     * @param inAlpha   the alpha value (int 0 to 255) to apply to the drawable.
     *
     * @return the tinted drawable.
     */
    public static Drawable loadTintedDrawable(Context inContext, int inRedId, int tintColor, Integer inAlpha) {
        Drawable d = inContext.getResources().getDrawable(inRedId);
        d.mutate();
        return tintDrawable(d, tintColor, inAlpha);
    }

    /**
     * @param inDrawable the drawable to tint.
     * @param tintColor the color to tint the drawable.
     * @param inAlpha   the alpha value (int 0 to 255) to apply to the drawable.
     *
     * @return the tinted drawable.
     */
    public static Drawable tintDrawable(Drawable inDrawable, int tintColor, Integer inAlpha) {
        inDrawable.mutate();
        inDrawable.setColorFilter(new LightingColorFilter(0xFF000000, tintColor));
        if (inAlpha == null) {
            inDrawable.setAlpha(255);
        } else {
            inDrawable.setAlpha(inAlpha);
        }
        return inDrawable;
    }

    public static Drawable loadThemeTintedDrawable(Context inContext, int inRedId, Integer inAlpha) {
        Drawable d = inContext.getResources().getDrawable(inRedId);
        d.mutate();
        d.mutate();
        return tintDrawable(d, ThemeUtils.getThemeColor(inContext, R.attr.mdColorTheme100), inAlpha);
    }


    /**
     * Tint the given theme drawable with high intensity and low transparency.
     *
     * @param inContext context used for loading the drawable.
     * @param inResId   the resId of the drawable to load.
     * @param inInverse true to invert the light setting of the theme.
     *
     * @return the tinted drawable.
     */
    public static Drawable loadThemedDrawable(Context inContext, int inResId, boolean inInverse) {
        Drawable drawable = inContext.getResources().getDrawable(inResId);
        drawable.mutate();
        return applyThemeTint(inContext, drawable, inInverse, true);
    }

    public static Drawable applyThemeTint(Context inContext, Drawable drawable, boolean inInverse, boolean inStrong) {
        drawable.mutate();
        boolean light = ThemeUtils.getThemeBoolean(inContext, R.attr.mdIsLight) ^ inInverse;
        if (light) {
            drawable.mutate();
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, 0x99333333));
            drawable.setAlpha((inStrong) ? 153 : 76);
        } else {
            drawable.mutate();
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, 0xCCFFFFFF));
            drawable.setAlpha((inStrong) ? 204 : 102);
        }
        return drawable;
    }

    public static int getThemeTextColor(Context inContext) {
        boolean light = ThemeUtils.getThemeBoolean(inContext, R.attr.mdIsLight) ^ false;
        return (light) ? 0x99333333 : 0xCCFFFFFF;
    }

    public static Drawable loadContrastDrawable(Context inContext, int inResId) {
        Drawable drawable = inContext.getResources().getDrawable(inResId);
        drawable.mutate();
        drawable.mutate();
        boolean light = ThemeUtils.getThemeBoolean(inContext, R.attr.mdIsLight) ^ false;
        if (light) {
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, 0xFF000000));
        } else {
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));

        }
        return drawable;
    }

    public static int colorWithAlphaPercent(int inColor, float inAlphaPercent) {
        return Color.argb((int) ((inAlphaPercent / 100) * 255), Color.red(inColor), Color.green(inColor), Color.blue(inColor));
    }

    public static boolean isColorLight(int inColor) {
        if (Color.TRANSPARENT == inColor)
            return true;
        int rValue = Color.red(inColor);
        int gValue = Color.green(inColor);
        int bValue = Color.blue(inColor);
        int r = rValue * rValue;
        int g = gValue * gValue;
        int b = bValue * bValue;
        double brightness = Math.sqrt(0.241 * r + 0.691 * g + 0.068 * b);
        int lightLimit = 200;
        return !(brightness < lightLimit);
    }

    public static Drawable tintDrawableMultiply(Drawable inDrawable, int color, Integer inAlpha) {
        inDrawable.mutate();
        inDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        if (inAlpha == null) {
            inDrawable.setAlpha(255);
        } else {
            inDrawable.setAlpha(inAlpha);
        }
        return inDrawable;
    }

    public static Drawable getThemedDrawable(Context inContext, int inResId) {
        return loadThemedDrawable(inContext, inResId, false);
    }

    /** A background in the theme colour. */
    public static Drawable createAccentBackground(Context inContext) {
        return new ColorDrawable(ThemeUtils.getThemeColor(inContext, R.attr.mdColorTheme100));
    }

    /** A background in the given colour resource. */
    public static Drawable createColoredBackground(Context inContext, int inColorRes) {
        return new ColorDrawable(inContext.getResources().getColor(inColorRes));
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackgroundDrawable(background);
    }

    public static Drawable getThemedDrawable(Context inContext, int inResId, boolean inInverse) {
        return loadThemedDrawable(inContext, inResId, inInverse);
    }
}
