/*
 * Shows an adapter's views as a horizontal row inside the single ViewGroup child this scroll view
 * must already hold, optionally separated by thin divider images, and keeps one item selected and
 * scrolled to the middle of the screen. setAdapter builds the row and gives every item the
 * unselected look. Tapping an item calls selectItem with the adapter position stored in the view
 * id; selectItem restyles the old and new items, scrolls, and notifies the listener given to
 * setOnClickListener. selectedPosition holds a child index in the row rather than an adapter
 * position, so with dividers on it is twice the position.
 */
package com.ixlara.ecat.commonui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unnamed.R;

public class CenterLockHorizontalScrollView extends HorizontalScrollView
{
    private Context context;

    private View.OnClickListener clickListener;

    /**
     * Child index of the selected view within the row; with dividers on, adapter position 3 is
     * stored as 6.
     */
    int selectedPosition;

    /**
     * Used as the height, with childViewWidth as the width, of the LinearLayout params that
     * resetItem and selectItem put on each item.
     */
    private int itemHeight = LayoutParams.WRAP_CONTENT;

    private int childViewWidth = LayoutParams.WRAP_CONTENT;

    /**
     * When true, a divider sits between items, so items occupy only even child indices;
     * toChildIndex and the focus listener both rely on this.
     */
    boolean dividersEnabled = true;

    private Drawable background;

    Drawable unselectedBackground;

    Drawable focusedBackground;

    private Drawable selectedBackground;


    public CenterLockHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.setSmoothScrollingEnabled(true);
    }


    public void setHeight(int h)
    {
        itemHeight = h;
    }


    public void setChildViewWidth(int width)
    {
        childViewWidth = width;
    }


    @Override
    public void setBackground(Drawable background)
    {
        // Only stored here; setAdapter applies it to this view through setBackgroundDrawable.
        this.background = background;
    }


    public void setBackgroundUnselectedItem(Drawable background)
    {
        this.unselectedBackground = background;
    }


    public void setBackgroundFocusedItem(Drawable background)
    {
        this.focusedBackground = background;
    }


    public void setBackgroundSelectedItem(Drawable background)
    {
        this.selectedBackground = background;
    }


    public void setAdapter(BaseAdapter adapter)
    {
        // Selection restarts at the first item; the row container is the first child, and if it is
        // absent the whole build below is skipped.
        selectedPosition = 0;
        ViewGroup parent = (ViewGroup)this.getChildAt(0);
        this.setBackgroundDrawable(background);
        if (parent != null)
        {
            parent.removeAllViews();
        }

        if (this.getChildCount() > 0 && adapter != null && adapter.getCount() > 0)
        {
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Each item is created fresh, with no recycled view passed in.
                View child = adapter.getView(i, null, parent);

                // store position in id to be used later
                child.setId(i);
                // on focus, items other than the selected one switch between the
                // focused and the unselected background
                child.setFocusable(true);
                child.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // Converts the stored child index back to an adapter position to compare
                        // it with the id, so the selected item keeps its selected background while
                        // focus moves.
                        if (!(v.getId() == (dividersEnabled ? selectedPosition / 2 : selectedPosition)))
                        {
                            if (hasFocus)
                            {
                                v.setBackgroundDrawable(focusedBackground);
                            }
                            else
                            {
                                v.setBackgroundDrawable(unselectedBackground);
                            }
                        }
                    }
                });
                // on click, make the view selected
                child.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        selectItem(v.getId());
                    };
                });

                parent.addView(child);

                // A divider follows every item but the last, so three items give item, divider,
                // item, divider, item at child indices 0 to 4.
                if (dividersEnabled && i + 1 < adapter.getCount())
                {
                    ImageView div = new ImageView(this.getContext());
                    div.setBackgroundResource(R.drawable.list_divider_horiz);

                    // One density-independent pixel wide and as tall as the row.
                    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics()),
                            LayoutParams.MATCH_PARENT);

                    fl.setMargins(2, 0, 2, 0);
                    div.setLayoutParams(fl);
                    div.setFocusable(false);
                    parent.addView(div);
                }

                // Gives the new item the unselected background and the configured size.
                resetItem(parent, toChildIndex(i));
            }
        }
    }


    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        // Kept so selectItem can report each successful selection with the selected view; it is
        // also set as this view's own click listener.
        clickListener = l;
        super.setOnClickListener(clickListener);
    }


    public final boolean selectItem(Integer position)
    {
        boolean done = false;
        // A null position means the first item; -1 leaves the selection untouched and returns
        // false.
        position = position == null ? 0 : position;
        if (position != -1 && getChildCount() > 0)
        {
            ViewGroup parent = (ViewGroup)getChildAt(0);
            // resets the currently selected item
            resetItem(parent, selectedPosition);
            // gets the view based on a given index and sets the layout and the
            // background to the selected background
            View v = parent.getChildAt(toChildIndex(position));
            if (v != null)
            {
                done = true;
                v.setLayoutParams(new LinearLayout.LayoutParams(childViewWidth, itemHeight));
                v.setBackgroundDrawable(selectedBackground);
                v.requestFocus();

                // scrolls so that the selected view is centered on the display
                int x = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
                // Example: a view at left 500 and width 100 on a 720-pixel-wide display scrolls to
                // 500 - 360 + 50 = 190, putting its center 550 at mid-screen. The display width
                // comes from casting the constructor's context, so that context must be an
                // Activity.
                smoothScrollTo((v.getLeft() - (x / 2)) + v.getWidth() / 2, 0);
            }

            // updates the index of the currently selected element
            selectedPosition = toChildIndex(position);

            if (clickListener != null && done)
            {
                // Fires only when a view existed at the requested position.
                clickListener.onClick(getSelectedView());
            }
        }

        return done;
    }


    private int toChildIndex(int position)
    {
        // Maps an adapter position to its child index in the row, skipping the divider between
        // each pair of items.
        return (dividersEnabled ? position * 2 : position);
    }


    public final View getSelectedView()
    {
        // Reads the child at the stored child index; null when this view has no row container.
        return getChildCount() > 0 ? (((ViewGroup)getChildAt(0))).getChildAt(selectedPosition) : null;
    }


    private boolean resetItem(ViewGroup parent, int index)
    {
        boolean done = false;
        // Returns false without changing anything when the index has no child.
        View v = parent.getChildAt(index);
        if (v != null)
        {
            done = true;
            v.setLayoutParams(new LinearLayout.LayoutParams(childViewWidth, itemHeight));
            v.setBackgroundDrawable(unselectedBackground);
        }

        return done;
    }
}
