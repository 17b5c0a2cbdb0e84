/*
 * Shows one tab per page of a ViewPager in a horizontally scrolling strip and keeps the strip in
 * step with paging. setViewPager clears the SlidingTabStrip child, installs an
 * InternalPageListener on the pager and builds one tab view per adapter page; tapping a tab
 * selects its page through TabClickListener. As the pager scrolls, the internal listener moves the
 * strip's indicator and calls scrollToTab to centre the current tab, then forwards each event to
 * the listener given to setOnPageChangeListener. Tab width and layout are fixed when tabs are
 * built, so the setters for them must run before setViewPager.
 */
package com.alralia.basura;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alralia.config.AppState;

public class SlidingTabLayoutPersonalizado extends HorizontalScrollView {
	
	/**
	 * When true, each default tab view gets a fixed width equal to the display width divided by
	 * itemsPerPage.
	 */
	private boolean distributeEvenly = true;
	/**
	 * Number of default tabs that fit across the display; with 2 on a 1080-pixel-wide display each
	 * tab is 540 pixels wide. It is used as a divisor, so it must not be zero.
	 */
	private int  itemsPerPage = 2;

	/**
	 * Supplies per-position colours; this class only hands it on to the tab strip.
	 */
	public interface TabColorizer {
        int getIndicatorColor(int position);
        int getDividerColor(int position);
    }

    private int tabPadding;
    private int tabTextColor;

    /**
     * Last x value passed to scrollTo, so scrollToTab skips a repeat call with the same target.
     */
    private int lastScrollX;
    /**
     * With tabLayoutId non-zero, each tab is inflated from that layout and its title is the child
     * with id tabTitleId; at 0 the default TextView is used.
     */
    private int tabTitleId;
    private int tabLayoutId;

    /**
     * The caller's listener; each pager event reaches it after the strip and scroll position have
     * been updated.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * The only child of this scroll view; it holds one view per tab in page order, so child index
     * i stands for page i.
     */
    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;


    public SlidingTabLayoutPersonalizado(Context context) {
        this(context, null);
    }

    public SlidingTabLayoutPersonalizado(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayoutPersonalizado(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);
        // 24 dp converted to pixels, e.g. 48 at density 2.0.
        tabPadding = (int) (24*getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        // The strip matches the parent's width so that, with setFillViewport, a short row of tabs
        // stretches across the whole view.
        addView(tabStrip, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // The text colour is read once from global configuration, so AppState.serverConfig must be
        // set before this view is constructed.
        tabTextColor = AppState.serverConfig.getColorTexto();
    }

    /**
     * Needs viewPager and its adapter to be set. Tabs are added in adapter order, which
     * TabClickListener and scrollToTab rely on to map a child index to a page.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // One listener instance serves every tab; it finds the clicked tab's index by searching
        // the strip.
        final TabClickListener tabClickListener = new TabClickListener();
        
        for (int i = 0; i < adapter.getCount(); i++) {
        	View tabView = null;
            TextView tabTitleView = null;
            
            if (tabLayoutId != 0) {
                
                // Inflated without attaching, since addView below adds it; the title lookup
                // returns null if the layout lacks tabTitleId.
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutId, tabStrip,false);
                tabTitleView = tabView.findViewById(tabTitleId);
            }
            
            if (tabView == null) {
            	tabView = createDefaultTabView(getContext());
            }
            
            // With no title found by id, the tab itself is used as the title when it is a
            // TextView; one of the two must succeed before setText below.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
            	tabTitleView = (TextView) tabView;
            }
            
            
            tabTitleView.setText(adapter.getPageTitle(i));
            
            tabTitleView.setTextColor(tabTextColor);
            
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
    }
    
    
    /**
     * Searches the strip's children for the clicked view and selects the pager page with the same
     * index; a view not in the strip does nothing.
     */
    private class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Scrolls so the tab at tabIndex, shifted by positionOffset pixels, is centred. Example: tab
     * left 600, width 200, view width 1000, offset 0 gives 600 - 500 + 100 = 200, putting the
     * tab's centre at the view's centre. Out-of-range indexes return at once.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        // Before the first layout pass the tab has no measured width and its left edge is not
        // valid, so no scroll is made.
        if (selectedChild != null && selectedChild.getMeasuredWidth() != 0) {

        	int extraOffset = selectedChild.getLeft() + positionOffset - (getWidth() / 2);
        	extraOffset += selectedChild.getWidth()/2;
        	// scrollTo may clamp the value to the scroll range, but the unclamped target is what
        	// gets stored and compared next time.
        	if (extraOffset!= lastScrollX) {
        		scrollTo(extraOffset, 0);
                lastScrollX = extraOffset;
            }
        }
    }

    
    /**
     * Builds a bold, centred 12sp TextView with 16 dp padding on every side; protected, so a
     * subclass can supply another default.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        
        
        if (distributeEvenly) {
        	Display display = ((WindowManager) 	context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        	Point size = new Point();
        	// The display size comes from getSize on API 13 and newer, and from the older getWidth
        	// and getHeight below that.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        		display.getSize(size);
        	} else {
        		size.set(display.getWidth(), display.getHeight());
        	}
        	// Integer division of the whole display width, not this view's width: 1080 pixels with
        	// 3 items per page gives tabs 360 pixels wide.
        	textView.setWidth(size.x / itemsPerPage);
        }

        // If we're running on Honeycomb or newer, then we can use the Theme's
        // selectableItemBackground to ensure that the View has a pressed state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps
            textView.setAllCaps(true);
        }

        // 16 dp in pixels, e.g. 32 at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The pager may not be set yet; once attached, the tab for its current page is scrolled
        // into view.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }
    
    /**
     * Sits between the pager and the caller's listener: it updates the strip and scroll position,
     * then forwards each callback unchanged.
     */
    private class InternalPageListener implements ViewPager.OnPageChangeListener {

        /**
         * Latest pager scroll state; onPageSelected uses it to tell a selection made while idle
         * from one made during a drag or settle.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Pages without a matching tab are ignored, e.g. if the adapter gained pages after the
            // strip was built.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            int selectedWidth = (selectedTitle == null) ? 0 : selectedTitle.getWidth();
            View nextTitle = tabStrip.getChildAt(position + 1);
            // Half the combined widths of this tab and the next, scaled by how far the page has
            // moved: tabs of 200 and 300 pixels at offset 0.4 give 500 * 0.4 * 0.5 = 100. At
            // offset 1 this is exactly the distance between the two tab centres; on the last tab
            // the next child is null and counts as 0.
            int extraOffset = (int) ((selectedWidth + ((nextTitle != null) ? nextTitle.getWidth() : 0))
                    * positionOffset * 0.5f);
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the strip, so only a
            // selection made while idle is applied directly here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }
    
    
    /**
     * Set the custom {@link TabColorizer} to be used.
     * 
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} and
     * {@link #setDividerColors(int...)} to achieve similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    
    /**
     * Read only when default tabs are built, so call it before setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    
    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }
    
    
    /**
     * Sets itemsPerPage, the divisor of the display width for default tabs; it only affects tabs
     * built after the call, and 0 makes that division throw.
     */
    public void setMenusEnUnaSolaPagina(int numerodemenusmostrados) {
        itemsPerPage = numerodemenusmostrados;
    }


    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayoutPersonalizado} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     * 
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    
    /**
     * Clears existing tabs first, so calling again with another pager rebuilds the strip and null
     * leaves it empty. A non-null pager must already have an adapter, since populateTabStrip reads
     * its page count, and the internal listener replaces any single listener set on the pager
     * directly.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalPageListener());
            populateTabStrip();
        }
    }
	
}
