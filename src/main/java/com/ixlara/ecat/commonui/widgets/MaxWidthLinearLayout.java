/*
 * LinearLayout whose width is capped by the maxWidth attribute: onMeasure shrinks the offered
 * width to that cap before the normal linear measuring runs.
 */
package com.ixlara.ecat.commonui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.R;

public class MaxWidthLinearLayout extends LinearLayout
{

    private final int maxWidth;


    public MaxWidthLinearLayout(Context context)
    {
        super(context);

        // Zero disables the cap in onMeasure.
        maxWidth = 0;
    }


    public MaxWidthLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthViewLayout);

        // Without the attribute the cap is Integer.MAX_VALUE, which is never below the offered
        // width, so nothing is capped.
        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthViewLayout_maxWidth, Integer.MAX_VALUE);

        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Example: maxWidth 600 with 1080 offered gives a 600 spec keeping the original mode; with
        // 400 offered the spec is left unchanged.
        if (maxWidth > 0 && maxWidth < myWidth)
        {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
