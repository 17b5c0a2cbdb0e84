/*
 * Horizontal row of tab views that paints a selection indicator along its bottom edge and a short
 * divider after each tab except the last. The owning tab layout feeds the scroll position through
 * onViewPagerPageChanged, which stores the selected tab and offset and triggers a redraw; onDraw
 * reads them through indicatorBounds. Colours come from a custom TabColorizer when one is set,
 * otherwise from the built-in SimpleTabColorizer, whose arrays the colour setters replace.
 */
package com.alralia.basura;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Fila de pestanas de SlidingTabLayoutPersonalizado: dibuja el indicador bajo la pestana
 * seleccionada y los separadores entre pestanas, con los colores del TabColorizer.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private final int indicatorThickness;
    private final int dividerThickness;

    private int selectedPosition;
    /**
     * Fraction, from 0 up to 1, of the way the pager has scrolled from selectedPosition toward the
     * next tab.
     */
    private float selectionOffset;

    private SlidingTabLayoutPersonalizado.TabColorizer customTabColorizer;
    private final SimpleTabColorizer defaultTabColorizer = new SimpleTabColorizer();

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout, being a ViewGroup, skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Thicknesses are in pixels: with density 2 the indicator is 6 px and the divider 2 px.
        indicatorThickness = (int) (3 * density);
        dividerThickness = (int) density;
        defaultTabColorizer.indicatorColors = new int[]{DEFAULT_INDICATOR_COLOR};
        defaultTabColorizer.dividerColors = new int[]{DEFAULT_DIVIDER_COLOR};
    }

    void setCustomTabColorizer(SlidingTabLayoutPersonalizado.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Setting plain colours drops any custom colorizer, so whichever of these or
        // setCustomTabColorizer is called last wins.
        customTabColorizer = null;
        defaultTabColorizer.indicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.dividerColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    SlidingTabLayoutPersonalizado.TabColorizer getTabColorizer() {
        return customTabColorizer != null ? customTabColorizer : defaultTabColorizer;
    }

    /** Left and right edges of the indicator, between the selected tab and the next one. */
    int[] indicatorBounds() {
        View selected = getChildAt(selectedPosition);
        int left = selected.getLeft();
        int right = selected.getRight();
        // The indicator slides by linear interpolation: at offset 0.25, between a tab spanning 0
        // to 100 and a next tab spanning 100 to 220, it spans 25 to 130. The last tab has no
        // neighbour, so the indicator stays on it.
        if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
            View next = getChildAt(selectedPosition + 1);
            left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
            right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
        }
        return new int[]{left, right};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        SlidingTabLayoutPersonalizado.TabColorizer colorizer = getTabColorizer();

        // With no tabs there is nothing for indicatorBounds to read, so the indicator is skipped.
        if (childCount > 0) {
            int[] bounds = indicatorBounds();
            indicatorPaint.setColor(colorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(bounds[0], height - indicatorThickness, bounds[1], height, indicatorPaint);
        }

        dividerPaint.setStrokeWidth(dividerThickness);
        // Dividers are inset by a quarter of the height at each end: at height 48 they run from 12
        // to 36.
        int dividerMargin = height / 4;
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(colorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), dividerMargin, child.getRight(), height - dividerMargin, dividerPaint);
        }
    }

    private static class SimpleTabColorizer implements SlidingTabLayoutPersonalizado.TabColorizer {
        int[] indicatorColors;
        int[] dividerColors;

        @Override
        public int getIndicatorColor(int position) {
            // Colours cycle by position: with three colours, tab 4 uses index 1.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }
    }
}
