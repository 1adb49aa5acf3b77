/*
 * Keeps a horizontally scrolling row of tabs in step with a ViewPager. The scroll view holds one
 * TabStrip. setViewPager hooks page-change and adapter-change listeners into the pager and
 * registers a data-set observer on its adapter. Each of these paths calls populateTabs, which
 * rebuilds one tab per page. Page scrolls move the strip's underline and scroll the row so the
 * active tab stays centred, and a tap on a tab switches the pager to that page.
 * setDistributeEvenly and setCustomTabView are read only when tabs are rebuilt, so set them before
 * setViewPager.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable strip of tabs for a ViewPager: one tab per page titled with the adapter's page
 * title, an underline under the selected tab that follows the swipe, and a tap on a tab opens its
 * page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The scroll view's only child; every tab is added to it.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly = false;
    private int tabLayoutId = 0;
    private int tabTextViewId = 0;
    /**
     * Remembered so pagesObserver can be unregistered from this adapter when the pager gets
     * another one.
     */
    private PagerAdapter watchedAdapter;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches a short strip to the scroll view's width, which is what lets evenly
        // distributed tabs fill the row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * true: every tab gets the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Tabs are inflated from layoutResId and titled through its TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayoutId = layoutResId;
        tabTextViewId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches the listeners from the previous pager so it no longer drives this strip.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
            this.viewPager.removeOnAdapterChangeListener(adapterListener);
        }
        this.viewPager = viewPager;
        // viewPager must be non-null; a null argument throws NullPointerException here.
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.addOnAdapterChangeListener(adapterListener);
        watchAdapter(viewPager.getAdapter());
        populateTabs();
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a swipe, position is the page on the left and positionOffset the fraction,
            // from 0 to 1, toward the next page.
            tabStrip.moveIndicator(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Marks the selected tab and snaps both the underline and the scroll position to it
            // with no offset.
            tabStrip.selectTab(position);
            scrollToTab(position, 0);
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            // The observer moves to the new adapter before the tabs are rebuilt from it.
            watchAdapter(newAdapter);
            populateTabs();
        }
    };

    // rebuilds the tabs when the adapter's pages change (notifyDataSetChanged)
    private final DataSetObserver pagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Fires when the adapter calls notifyDataSetChanged, so page titles and the tab count
            // are refreshed.
            populateTabs();
        }
    };

    void watchAdapter(PagerAdapter adapter) {
        // Unregistering first keeps the observer on at most one adapter at a time, so a replaced
        // adapter stops rebuilding the tabs.
        if (watchedAdapter != null) {
            watchedAdapter.unregisterDataSetObserver(pagesObserver);
        }
        watchedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(pagesObserver);
        }
    }

    // builds one tab per page of the pager's adapter
    void populateTabs() {
        // Clears the old tabs first, so a pager without an adapter leaves an empty strip.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabLayoutId, tabStrip, false);
                // A custom tab layout must contain a TextView with tabTextViewId, because its
                // title is set through that view.
                title = (TextView) tab.findViewById(tabTextViewId);
            } else {
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                // 14 dp of padding on every side, e.g. 42 px at density 3.
                int padding = (int) (14 * getResources().getDisplayMetrics().density);
                title.setPadding(padding, padding, padding, padding);
                tab = title;
            }
            CharSequence pageTitle = adapter.getPageTitle(i);
            // A null page title is shown as an empty tab.
            title.setText(pageTitle == null ? "" : pageTitle);
            // A width of 0 with weight 1 gives every tab an equal share of the strip; otherwise
            // each tab wraps its title.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A final copy of the loop index, so each listener keeps its own page.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tabStrip.addView(tab, params);
        }
        // After a rebuild, re-marks the pager's current page, since the new tab views start
        // unselected.
        tabStrip.selectTab(viewPager.getCurrentItem());
    }

    void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Centres the tab, shifted by the swipe fraction. For a tab with left 600 and width 200 in
        // a 1000 px view at offset 0, the target is 600 - 400 = 200.
        int target = tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        // Targets left of the start are clamped to 0 for the first tabs.
        scrollTo(Math.max(0, target), 0);
    }

    /**
     * The row of tabs; draws the selection underline under the current tab.
     */
    static class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        /**
         * Three dp in pixels, fixed at construction.
         */
        private final int indicatorHeight;
        private int selectedPosition = 0;
        private float selectionOffset = 0;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the underline would never be
            // drawn.
            setWillNotDraw(false);
            indicatorPaint.setColor(Color.parseColor("#FF7CB342"));
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void moveIndicator(int position, float offset) {
            // Moves only the underline; the selected state of the tabs is changed by selectTab.
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        void selectTab(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                // setSelected lets a tab's state-list colours or drawables show which tab is
                // current.
                getChildAt(i).setSelected(i == position);
            }
            moveIndicator(position, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selectedPosition);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Interpolates toward the next tab during a swipe: with left 0, next left 200 and
            // offset 0.25, the underline starts at 50.
            if (selectionOffset > 0 && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            // A bar indicatorHeight pixels tall along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
