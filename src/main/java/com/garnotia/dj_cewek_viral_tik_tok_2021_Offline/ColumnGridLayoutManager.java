/*
 * Grid layout manager that, once attached to a RecyclerView, picks the column count whose column
 * width comes closest to a reference width divided by the base count. If the view has no width
 * yet, the calculation waits for a one-shot global layout listener, which reruns it after layout
 * and applies the result. The view is held only through a weak reference, which is cleared on
 * detach.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The base count given to the constructor; every calculation starts from it.
     */
    protected int spanCount;
    /**
     * Weak, so the layout manager does not keep a detached view alive; it is empty until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @SuppressWarnings("deprecation")
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Starts from the base count field, not from the count the grid currently uses.
            int spanCount = calculateSpanCount(ColumnGridLayoutManager.this.spanCount);
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
    /**
     * Returns the given count unchanged when there is no view, when adaptive columns are off, or
     * when the width is still 0; in the last case it registers a listener to try again.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        int spanCount = defaultSpanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recyclerView));
            } else{
                Context context = recyclerView.getContext();
                if (LayoutUtils.usesAdaptiveColumns(context)) {
                    int gridWidth = recyclerView.getWidth();
                    int maxColumnWidth = LayoutUtils.getGridReferenceWidth(context);
                    // Example: base 2, reference 720 gives a target of 360; at width 1080, 2
                    // columns are 540 wide (diff 180), 3 are 360 (diff 0, chosen), and 4 are 270
                    // (diff 90, more than the previous diff), so the loop stops at 3.
                    maxColumnWidth = maxColumnWidth / defaultSpanCount;
                    int leastDifference = Integer.MAX_VALUE;
                    int prevDifference = Integer.MAX_VALUE;
                    // At most nine counts are tried, from the base up to base + 8.
                    int maxSpanCount = defaultSpanCount + 9;
                    for (int col = defaultSpanCount; col < maxSpanCount; col++) {
                        int colWidth = gridWidth / col;
                        int colWidthDiff = colWidth - maxColumnWidth;
                        colWidthDiff = Math.abs(colWidthDiff);
                        if (colWidthDiff < leastDifference) {
                            spanCount = col;
                            leastDifference = colWidthDiff;
                        } else if (colWidthDiff > prevDifference) {
                            break;
                        }
                        prevDifference = colWidthDiff;
                    }
                }
            }
        }

        return spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The view must be stored before calculating, because calculateSpanCount reads it from
        // this reference.
        recyclerRef = new WeakReference<>(recyclerView);
        int spanCount = calculateSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }
    @Override
    public void setSpanCount(int spanCount) {
        // The base stays as the constructor set it, so a later attach calculates from it again
        // and does not start from the count chosen before.
        super.setSpanCount(spanCount);
    }
}
