/*
 * Keeps its own checked flag and exposes it as the state_checked drawable state, so state-list
 * drawables can react to it. Pressing the layout also sets the flag.
 */
package com.ixlara.ecat.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked = false;
    private static final int[] CHECKED_STATE_SET = {  
                                      android.R.attr.state_checked  
                                };

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean _checked) {
        checked = _checked;
        // Rebuilds the drawable state so onCreateDrawableState picks up the new flag.
        refreshDrawableState();
    }
    
    
    @Override  
    protected void dispatchSetPressed(boolean pressed) {  
        super.dispatchSetPressed(pressed);  
        // Every dispatched pressed value, including false, overwrites the checked flag.
        this.setChecked(pressed);  
    }  
    
    @Override  
    protected int[] onCreateDrawableState(int extraSpace) {  
        // Asks for one extra slot so mergeDrawableStates has room to add state_checked when the
        // flag is set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);  
        if (isChecked()) {  
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);  
        }  
        return drawableState;  
    }  
    

    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
