package unnamed;

import android.graphics.Color;

/**
 * Arithmetic on one ARGB colour: the same colour with another opacity or another brightness.
 */
public final class ColorAlpha {

    private final int color;

    public ColorAlpha(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * The colour with its opacity set to percent of full (0 transparent, 100 opaque); for example
     * withAlpha(30) of 0xFF336699 is 0x4C336699.
     */
    public int withAlpha(int percent) {
        return DrawableTints.colorWithAlphaPercent(color, percent);
    }

    /**
     * The colour made lighter (positive) or darker (negative) by percent of each red, green and
     * blue value, keeping its opacity; adjustBrightness(-30) darkens by 30 %.
     */
    public int adjustBrightness(int percent) {
        float factor = 1f + percent / 100f;
        return Color.argb(Color.alpha(color), channel(Color.red(color), factor),
                channel(Color.green(color), factor), channel(Color.blue(color), factor));
    }

    private static int channel(int value, float factor) {
        return Math.max(0, Math.min(255, Math.round(value * factor)));
    }
}
