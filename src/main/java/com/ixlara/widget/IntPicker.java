/*
 * A bounded integer stepper: plus and minus image buttons around a text view that shows the
 * current value. The constructor reads bounds, orientation, size and tint colour from XML
 * attributes and inflates one of three layouts. onFinishInflate then finds the child views, tints
 * the buttons, wires click and touch handlers and shows the minimum. The value lives only in the
 * text view's text, so getValue, the click handlers and setEnabled all parse it back. setValue and
 * setEnabled keep each button enabled only while a step in its direction stays within range.
 */
package com.ixlara.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DisplayUtils;
import unnamed.R;
import unnamed.SoundManager;
import unnamed.ThemeUtils;
import unnamed.UiUtil;

public class IntPicker extends LinearLayout {

    /**
     * Called after a plus or minus click, with this picker as sender and the value just displayed.
     */
    public interface ValueChangedListener {
        void onValueChanged(View sender, Integer value);
    }

    public IntPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Defaults when an attribute is absent are a range of 0 to 99, orientation 0, size 0 and
        // the theme's mdColorTheme100 colour.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.IntPicker, 0, 0);
        int orientation = 0;
        int size = 0;
        try {
            setMinValue(a.getInteger(R.styleable.IntPicker_minValue, 0));
            setMaxValue(a.getInteger(R.styleable.IntPicker_maxValue, 99));
            orientation = a.getInteger(R.styleable.IntPicker_orientation, 0);
            size = a.getInteger(R.styleable.IntPicker_size, 0);
            setBaseColor(a.getInteger(R.styleable.IntPicker_baseColor,
                    ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100)));
        } finally {
            a.recycle();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        if (null != layoutInflater) {
            // size picks the layout: 0 for int_picker, 1 for int_picker_smaller, 2 for
            // int_picker_small.
            if (size == 0) {
                layoutInflater.inflate(R.layout.int_picker, this, true);
            } else if (size == 1) {
                layoutInflater.inflate(R.layout.int_picker_smaller, this, true);
            } else if (size == 2) {
                layoutInflater.inflate(R.layout.int_picker_small, this, true);
            }

            // The orientation attribute goes to the inflated layout's root, which is the picker's
            // first child, not to the picker itself.
            LinearLayout container = (LinearLayout) this.getChildAt(0); //Group root & pass declared orientation
            container.setOrientation(orientation);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate runs after the constructor has attached the layout, so the child views
        // exist here.
        this.views.plusButton = (ImageView) this.findViewById(R.id.btn_plus);
        this.views.minusButton = (ImageView) this.findViewById(R.id.btn_minus);
        this.views.valueText = (TextView) this.findViewById(R.id.txt_int_value);

        this.views.moreButton = (ImageView) this.findViewById(R.id.btn_more);

        try {
            // baseColor is already set by the constructor, so the icons get the attribute colour
            // or the theme default.
            this.views.plusButton.setImageDrawable(DisplayUtils.getTintedDrawable(getContext(), R.drawable.ic_action_plus_black, baseColor));
            this.views.minusButton.setImageDrawable(DisplayUtils.getTintedDrawable(getContext(), R.drawable.ic_action_minus_black, baseColor));

            this.views.plusButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Increments stop at maxValue. For example, with max 99 and text "98", a click
                    // shows 99, and setValue then disables the plus button.
                    int currentValue = Integer.parseInt(views.valueText.getText().toString());
                    if (currentValue < maxValue)
                        currentValue++;

                    setValue(currentValue);

                    // The listener is notified only after the text and button states are updated.
                    if (valueChangedListener != null)
                        valueChangedListener.onValueChanged(IntPicker.this, currentValue);
                }
            });

            this.views.plusButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Sound and vibration fire only on ACTION_UP, so once per completed touch
                    // rather than on press.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        UiUtil.playSound(SoundManager.SoundEffect.PLUS);
                        UiUtil.vibrate2(50);
                    }
                    return false; //false to pass the event on to the click listener
                }
            });

            this.views.minusButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentValue = Integer.parseInt(views.valueText.getText().toString());
                    // Decrements stop at minValue, mirroring the plus handler.
                    if (currentValue > minValue)
                        currentValue--;

                    setValue(currentValue);

                    if (valueChangedListener != null)
                        valueChangedListener.onValueChanged(IntPicker.this, currentValue);
                }
            });

            this.views.minusButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        UiUtil.playSound(SoundManager.SoundEffect.MINUS);
                        UiUtil.vibrate2(50);
                    }
                    return false; //false to pass the event on to the click listener
                }
            });

            // Starting at minValue disables minus and enables plus whenever the minimum is below
            // the maximum.
            this.setValue(minValue);

            this.views.moreButton.setVisibility(View.GONE);

        } catch (Exception ex) {
            // Exceptions are only printed, so any set-up step after the failing one, such as
            // hiding moreButton, is skipped.
            ex.printStackTrace();
        }
    }

    private ValueChangedListener valueChangedListener;
    /**
     * Bounds are inclusive. Changing them does not refresh the buttons until setValue or
     * setEnabled runs.
     */
    private int minValue;
    private int maxValue;
    private int baseColor;

    public void setOnValueChangedListener(ValueChangedListener listener) {

        this.valueChangedListener = listener;

    }

    public void setMinValue(int value) {

        this.minValue = value;

    }

    public void setMaxValue(int maxValue) {

        this.maxValue = maxValue;

    }

    public void setBaseColor(int color) {

        this.baseColor = color;

    }

    /**
     * The value is not clamped and is shown as given. Button states change only while the picker
     * is enabled.
     */
    public void setValue(int value) {

        views.valueText.setText(String.valueOf(value));

        if (this.isEnabled()) {
            this.views.plusButton.setEnabled(value < maxValue);
            this.views.minusButton.setEnabled(value > minValue);
        }
    }

    /**
     * Parses the displayed text, so it throws NumberFormatException if the text is not an integer.
     */
    public final int getValue() {

        return Integer.parseInt(this.views.valueText.getText().toString());

    }

    @Override
    public void setEnabled(boolean enabled) {

        // Enabling recomputes the button states from the shown value, because setValue skips them
        // while the picker is disabled.
        if (enabled) {
            int currentValue = this.getValue();
            this.views.plusButton.setEnabled(currentValue < maxValue);
            this.views.minusButton.setEnabled(currentValue > minValue);
        } else {
            this.views.plusButton.setEnabled(false);
            this.views.minusButton.setEnabled(false);
        }

        super.setEnabled(enabled);

    }

    /**
     * These fields stay null until onFinishInflate, so setValue, getValue and setEnabled need it
     * to have run first.
     */
    public ControlViews views = new ControlViews();

    public static final class ControlViews {
        public ImageView plusButton;
        public ImageView minusButton;
        public TextView  valueText;
        public ImageView moreButton;
    }

}
