/*
 * Builds a dialog of round colour swatches from arguments that newInstance stores in a Bundle, so
 * they are still there when the framework recreates the fragment. onCreateDialog reads them back
 * and groups the swatches into horizontal rows of the column count. It rings the swatch equal to
 * the selected colour and wires each swatch to report its colour and dismiss. The listener lives
 * only in its field, not in the arguments.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog of colour swatches laid out in rows of a given number of columns. The selected colour
 * is drawn with a ring; tapping a swatch reports its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface ColorSelectionListener {
        void onColorSelected(int color);
    }

    private static final String KEY_TITLE = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_LARGE = "large";

    private ColorSelectionListener listener;

    /**
     * @param titleResId a string id for the title, or 0 for none
     * @param large      true for large swatches, false for small ones
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns,
                                                boolean large) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putBoolean(KEY_LARGE, large);
        dialog.setArguments(args);
        return dialog;
    }

    public void setColorSelectionListener(ColorSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int titleResId = args.getInt(KEY_TITLE);
        int[] colors = args.getIntArray(KEY_COLORS);
        int selected = args.getInt(KEY_SELECTED);
        // A floor of 1 keeps i % columns from dividing by zero, so a zero or missing column count
        // puts one swatch per row.
        int columns = Math.max(1, args.getInt(KEY_COLUMNS));
        boolean large = args.getBoolean(KEY_LARGE);

        Context context = getActivity();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp converted to pixels; at density 2 a large swatch is 128 px with 16 px
        // margins.
        int size = (int) ((large ? 64 : 48) * density);
        int margin = (int) ((large ? 8 : 4) * density);

        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
        table.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        LinearLayout row = null;
        // Null colours leave the table empty and the dialog shows only its title.
        for (int i = 0; colors != null && i < colors.length; i++) {
            // A new row starts at each multiple of columns; 10 colours in 4 columns give rows of
            // 4, 4 and 2. Index 0 always starts a row, so row is set before any swatch is added.
            if (i % columns == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                table.addView(row);
            }
            final int color = colors[i];
            View swatch = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            // Exact ARGB equality, so every duplicate of the selected colour is ringed and a
            // selected colour not in the array rings nothing.
            if (color == selected) {
                // A ring in the contrasting colour marks the selected swatch.
                shape.setStroke((int) (4 * density), isLight(color) ? Color.BLACK : Color.WHITE);
            }
            swatch.setBackground(shape);
            swatch.setContentDescription(String.format("#%08X", color));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the swatch is clicked, so one set after the dialog
                    // is built still receives the colour.
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(swatch, lp);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(table);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        return builder.create();
    }

    private static boolean isLight(int color) {
        // Integer-weighted brightness of red, green and blue. Yellow (255,255,0) scores 225 and
        // gets a black ring; blue (0,0,255) scores 29 and gets a white one.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 160;
    }
}
