/*
 * Builds and applies view styling from the context's theme and resources: screen sizes and
 * dp-to-pixel conversion from the display metrics, colours from resources or from the
 * DrawableTints theme text colour, and drawables for icons, panels and list rows. Panels are
 * GradientDrawables built by createStyle from the ThemeUtils theme colour; the default, add-button
 * and selector variants use PANEL_ALPHA_PERCENT or twice it. State-dependent looks come from
 * StateListDrawable or TintStateDrawable, which check states in the order they are added, so
 * catch-all wild-card entries are added last. Many methods are aliases that forward to one another
 * or to ViewCompat.setBackground.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Styling of views by the theme of their context: backgrounds, colours, tints and sizes. Styles
 * are rounded panels in the theme colour (attribute mdColorTheme100) at a given opacity.
 */
public class DisplayUtils {

    /**
     * Divides the pixel width by the display density, so 1080 px at density 3.0 gives 360 dp.
     */
    public static float getScreenWidthDp(Context inContext) {
        float screenWidthPx = getScreenWidthPx(inContext);
        float density = inContext.getResources().getDisplayMetrics().density;
        return screenWidthPx / density;
    }

    /**
     * The int pixel width from the resource display metrics, widened to float.
     */
    public static float getScreenWidthPx(Context inContext) {
        DisplayMetrics metrics = inContext.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static float getScreenHeightPx(Context inContext) {
        DisplayMetrics metrics = inContext.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Multiplies by the display density without rounding, so 5 dp at density 2.0 gives 10 px and
     * 1.5 dp at density 1.5 gives 2.25 px; callers needing whole pixels must round.
     */
    public static float dpToPx(Context inContext, float dp) {
        float density = inContext.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /** Opacity (percent) and corner radius (dp) of the default panel style. */
    private static final int PANEL_ALPHA_PERCENT = 35;
    private static final int PANEL_CORNER_DP = 5;

    // Sizes

    public static float dpToPixels(Context context, float dp) {
        // Alias of dpToPx with the same unrounded result.
        return DisplayUtils.dpToPx(context, dp);
    }

    // Colours

    public static int getColor(Context context, int colorRes) {
        // Returns the packed ARGB int for the colour resource; an unknown id makes the resources
        // lookup throw.
        return ContextCompat.getColor(context, colorRes);
    }

    public static int resolveColor(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    public static int getTextColor(Context context) {
        // DrawableTints picks one of two fixed colours from the theme's mdIsLight flag rather than
        // reading a text colour attribute.
        return DrawableTints.getThemeTextColor(context);
    }

    /** The colour icons are filtered with: the theme's text colour, else the given colour. */
    public static int getFilterColor(Context context, int fallbackColorRes) {
        // The fallback resource is only read when the theme colour is 0, which is also the value
        // of fully transparent black.
        int color = DrawableTints.getThemeTextColor(context);
        return color != 0 ? color : getColor(context, fallbackColorRes);
    }

    /** Colours an icon through a filter, or a text through its text colour. */
    public static void applyColor(View view, int color) {
        // SRC_ATOP keeps the icon's own alpha and replaces its colour; views that are neither
        // ImageView nor TextView are left unchanged.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    /** Sets the colour behind the view (transparent clears a button's own background). */
    public static void setTint(View view, int color) {
        // Same effect as setBackgroundColor: a state list or shaped background is replaced by a
        // plain colour.
        view.setBackgroundColor(color);
    }

    public static void setBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }

    // Drawables

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // Full opacity (255); the LightingColorFilter zeroes the original RGB channels and adds
        // the given colour, so the icon becomes a flat silhouette in that colour.
        return DrawableTints.loadTintedDrawable(context, drawableRes, color, 255);
    }

    /** The icon in the theme's text colour, dimmed while pressed or disabled. */
    public static TintStateDrawable getTintedDrawable(Context context, int drawableRes) {
        // The theme text colour is read once, and each state below builds its own filter object
        // from it.
        int color = getTextColor(context);
        TintStateDrawable states = new TintStateDrawable();
        // One icon instance is shared by all three entries, so the per-state look comes only from
        // the filter and alpha that TintStateDrawable applies on each state change.
        Drawable icon = ContextCompat.getDrawable(context, drawableRes);
        // Entries are matched in insertion order, so pressed wins even on a disabled view; pressed
        // draws at alpha 128 of 255, about half.
        states.addStateWithFilter(new int[]{android.R.attr.state_pressed}, icon,
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), 128);
        // The negated attribute matches when the view is not enabled; alpha 64 is a quarter.
        states.addStateWithFilter(new int[]{-android.R.attr.state_enabled}, icon,
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), 64);
        // The wild card matches every state, so it must stay last or it would shadow the two
        // entries above; it restores full opacity.
        states.addStateWithFilter(StateSet.WILD_CARD, icon,
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), 255);
        return states;
    }

    public static Drawable resolveDrawable(Context context, int colorRes) {
        // Same flat colour drawable as loadColorDrawable and createBackground; each call returns a
        // new instance.
        return new ColorDrawable(getColor(context, colorRes));
    }

    public static Drawable loadColorDrawable(Context context, int colorRes) {
        return new ColorDrawable(getColor(context, colorRes));
    }

    public static Drawable createBackground(Context context, int colorRes) {
        return new ColorDrawable(getColor(context, colorRes));
    }

    /** A rounded panel in the theme colour, alphaPercent opaque, with corners of cornerDp. */
    public static Drawable createStyle(Context context, int alphaPercent, int cornerDp) {
        // A new GradientDrawable per call, so changing one view's panel does not change another's.
        GradientDrawable panel = new GradientDrawable();
        // At the default 35 percent, colorWithAlphaPercent gives alpha (int)(0.35 × 255) = 89,
        // replacing the theme colour's own alpha while keeping its RGB.
        panel.setColor(DrawableTints.colorWithAlphaPercent(ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100), alphaPercent));
        // The radius is set in pixels, so the dp value is scaled first: 5 dp at density 3.0 is 15
        // px.
        panel.setCornerRadius(dpToPx(context, cornerDp));
        return panel;
    }

    public static Drawable resolveStyle(Context context) {
        // Default panel: 35 percent opacity with 5 dp corners, the same as resolveBackground.
        return createStyle(context, PANEL_ALPHA_PERCENT, PANEL_CORNER_DP);
    }

    public static Drawable resolveBackground(Context context) {
        return createStyle(context, PANEL_ALPHA_PERCENT, PANEL_CORNER_DP);
    }

    /** The panel style, stronger while pressed. */
    public static Drawable createAddButtonStyle(Context context) {
        StateListDrawable states = new StateListDrawable();
        // Pressed uses 70 percent, giving alpha (int)(0.7 × 255) = 178 against 89 normally; it is
        // added before the wild card so it is checked first.
        states.addState(new int[]{android.R.attr.state_pressed}, createStyle(context, 2 * PANEL_ALPHA_PERCENT, PANEL_CORNER_DP));
        states.addState(StateSet.WILD_CARD, createStyle(context, PANEL_ALPHA_PERCENT, PANEL_CORNER_DP));
        return states;
    }

    /** List selector: the theme colour behind a pressed, selected or activated row. */
    public static Drawable getSelector(Context context) {
        // One colour value, alpha 89 at the default 35 percent, is used by three separate
        // ColorDrawables below.
        int color = DrawableTints.colorWithAlphaPercent(ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100), PANEL_ALPHA_PERCENT);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
        states.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(color));
        // Added last, the wild card gives every other state a fully transparent colour, so rows
        // that are not pressed, selected or activated show what is behind them.
        states.addState(StateSet.WILD_CARD, new ColorDrawable(0));
        return states;
    }

    public static Drawable getListSelector(Context context) {
        return getSelector(context);
    }

    // Backgrounds

    public static void setBackground(View view, Drawable background) {
        // ViewCompat.setBackground picks the platform call suited to the running version; the four
        // methods below make the same call.
        ViewCompat.setBackground(view, background);
    }

    public static void setBackgroundDrawable(View view, Drawable background) {
        ViewCompat.setBackground(view, background);
    }

    public static void applyBackground(View view, Drawable background) {
        ViewCompat.setBackground(view, background);
    }

    public static void applyStyle(View view, Drawable style) {
        ViewCompat.setBackground(view, style);
    }

    public static void applyBackgroundStates(View view, StateListDrawable states) {
        ViewCompat.setBackground(view, states);
    }
}
