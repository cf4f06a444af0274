/*
 * Keeps a horizontally scrolling row of tab titles in step with a ViewPager. setViewPager builds
 * one title view per adapter page and hooks a PageListener on the pager. That listener moves the
 * strip's indicator and scrolls the row as the pages move, then passes each event on to the
 * listener set with setOnPageChangeListener. Tapping a title sets the pager's current item, which
 * flows back through the same listener.
 */
package com.ixlara.ecat.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.TabIndicatorView;

/**
 * A row of tab titles above a ViewPager, one per page (the adapter's page titles). The strip
 * (TabIndicatorView) draws the indicator under the current tab and follows the pager while it
 * scrolls; tapping a title shows its page. The row scrolls sideways when the titles do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours of the indicator and of the dividers, per tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabIndicatorView tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private PageListener pageListener;
    /**
     * Gap in pixels kept to the left of the selected tab when the row scrolls to it: 24dp, which
     * is 48px at density 2.
     */
    private final int titleOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        // defStyleAttr 0: no horizontalScrollViewStyle from the theme; the row sets its own look.
        super(context, attrs, 0);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the row's width when the titles together are narrower.
        setFillViewport(true);
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Told of the pager's page changes after the tabs have followed them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // The old titles and the old pager's listener are removed first, so switching pagers
        // leaves no stale tabs and no second pager driving this row; a null pager leaves the row
        // empty.
        tabStrip.removeAllViews();
        if (viewPager != null && pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            pageListener = null;
        }
        viewPager = pager;
        if (pager != null) {
            pageListener = new PageListener();
            pager.addOnPageChangeListener(pageListener);
            populateTabs();
        }
    }

    private void populateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // Titles are built once per setViewPager call, from the adapter's page count at that time;
        // a null title shows as an empty tab.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title.toString().toUpperCase() : "");
            // Copied to a final local so that each click listener opens its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            tab.setBackgroundResource(background.resourceId);
        }
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the row to the current page on attach, because no scroll event reports the
            // page the pager starts on.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        // Indexes outside the built tabs are ignored, for example a page reported when there are
        // no titles.
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // The gap is subtracted everywhere except at the very start, so the first tab stays flush
        // left. Example: tab 2 at left 300px with no offset and a gap of 48 gives scrollTo(252);
        // tab 0 with no offset gives 0.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.setScrollPosition(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Slides the row by the same fraction of the title's width as the page has scrolled;
            // for example, 0.5 on a 120px title adds 60px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Recorded so that onPageSelected can tell whether the pager is idle.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager scrolls, onPageScrolled already moves the indicator and the row.
            // Only a selection made with the pager idle moves them here, straight to the page with
            // no offset.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
