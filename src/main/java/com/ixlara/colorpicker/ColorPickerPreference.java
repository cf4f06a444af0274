package com.ixlara.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference holding a colour as an int. Its summary shows the colour as #AARRGGBB; tapping it
 * opens a dialog with red, green and blue sliders (and an alpha slider when alphaSliderEnabled is
 * set) over a preview. Accept stores the colour through the change listener.
 */
public class ColorPickerPreference extends Preference {

    public boolean alphaSliderEnabled = false;

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For example 0xFFFF0000 gives "#FFFF0000". */
    public static String colorToString(int color) {
        return String.format("#%08X", color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int initial = restorePersistedValue ? getPersistedInt(value)
                : (defaultValue instanceof Integer ? (Integer) defaultValue : value);
        setValue(initial);
    }

    private void setValue(int color) {
        value = color;
        persistInt(color);
        setSummary(colorToString(color));
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View summary = view.findViewById(android.R.id.summary);
        if (summary instanceof TextView) {
            ((TextView) summary).setTextColor(value | 0xFF000000);
        }
    }

    @Override
    protected void onClick() {
        final Context context = getContext();
        final int[] argb = {Color.alpha(value), Color.red(value), Color.green(value), Color.blue(value)};
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        final View preview = new View(context);
        preview.setBackgroundColor(value);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));
        final TextView text = new TextView(context);
        text.setText(colorToString(value));
        layout.addView(text);
        for (int i = alphaSliderEnabled ? 0 : 1; i < 4; i++) {
            final int channel = i;
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress(argb[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    argb[channel] = progress;
                    int color = Color.argb(argb[0], argb[1], argb[2], argb[3]);
                    preview.setBackgroundColor(color);
                    text.setText(colorToString(color));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color = Color.argb(argb[0], argb[1], argb[2], argb[3]);
                        if (callChangeListener(color)) {
                            setValue(color);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
