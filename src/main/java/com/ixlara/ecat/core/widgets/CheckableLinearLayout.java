/*
 * Makes a LinearLayout checkable by passing check state to the first CheckedTextView found among
 * its descendants once inflation finishes. Before onFinishInflate runs, or when no such view
 * exists, isChecked returns false and setChecked and toggle do nothing.
 */
package com.ixlara.ecat.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * Checkable LinearLayout which implements the Checkable interface.
 * It checks the checkedtextview inside the layout.
 *
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * The CheckedTextView found inside this layout, or null if there is none.
     */
    private CheckedTextView checkedTextView;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // Runs after super.onFinishInflate so the inflated children already exist. With a depth of
        // 10 the search reaches descendants up to eleven levels below this layout.
        checkedTextView = findCheckedTextView(this, 10);
    }

    /**
     * Searches the view hierarchy for the first CheckedTextView, descending at most the given depth.
     */
    private CheckedTextView findCheckedTextView(View view, int depth){

        CheckedTextView result = null;

        // A call made with depth -1 returns null at once, which ends the recursion. A call at
        // depth 0 still checks the view itself and its direct children.
        if (depth != -1) {

            if (view instanceof CheckedTextView) {
                result = (CheckedTextView) view;
            } else if (view instanceof ViewGroup) {

                // Children are visited in index order and the loop stops at the first match, so
                // the earliest CheckedTextView in depth-first order wins.
                for (int index = 0, count = ((ViewGroup)view).getChildCount(); index < count; index++) {

                    View child = ((ViewGroup)view).getChildAt(index);

                    if (child instanceof CheckedTextView) {

                        result = (CheckedTextView)child;
                    } else {

                        result = findCheckedTextView(child, depth - 1);
                    }

                    if (result != null) break;
                }
            }
        }

        return result;
    }

    @Override
    public boolean isChecked() {

        boolean result = false;

        if (checkedTextView != null) {

            result = checkedTextView.isChecked();
        }

        return result;
    }

    @Override
    public void setChecked(boolean checked) {

        if (checkedTextView != null) {

            checkedTextView.setChecked(checked);
        }
    }

    @Override
    public void toggle() {

        if (checkedTextView != null) {

            checkedTextView.toggle();
        }
    }
}
