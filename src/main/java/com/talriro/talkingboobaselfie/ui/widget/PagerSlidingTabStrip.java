/*
 * setViewPager builds one TextView per adapter page, gives each one an equal share of the width,
 * and sets a click that moves the pager to that page. A single page-change listener calls
 * updateTabs, which highlights the selected tab and scrolls to it. Tabs are built only in
 * setViewPager, so later adapter changes appear only after it is called again.
 */
package com.talriro.talkingboobaselfie.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles for a ViewPager, taken from its adapter's page titles. A tap on a tab shows
 * its page; the tab of the current page is highlighted.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private LinearLayout mTabsContainer;
    private ViewPager mPager;

    /**
     * One instance for the strip's lifetime, so the same object can be removed before being added
     * again.
     */
    private final ViewPager.SimpleOnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateTabs(position);
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tab row is stretched to the viewport width, which the tabs' weights need to share
        // it.
        setFillViewport(true);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Removing first means repeated setViewPager calls leave only one registration of this
        // listener.
        pager.removeOnPageChangeListener(mPageListener);
        pager.addOnPageChangeListener(mPageListener);

        mTabsContainer.removeAllViews();
        // 12 dp in pixels; for example, a density of 2.0 gives 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // The pager must already have an adapter; a null adapter throws here.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab the same width; for example, 3 tabs on a
            // 900 px row get 300 px each.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Highlights the current page at once, without waiting for a page change.
        updateTabs(pager.getCurrentItem());
    }

    private void updateTabs(int selected) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextColor(i == selected ? Color.WHITE : Color.LTGRAY);
            tab.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setSelected(i == selected);
        }
        // Skips the scroll when there is no tab at the selected index, for example with an empty
        // adapter and current item 0.
        if (mTabsContainer.getChildCount() > selected) {
            // Scrolls so that the selected tab's left edge is at the start of the view.
            smoothScrollTo(mTabsContainer.getChildAt(selected).getLeft(), 0);
        }
    }
}
