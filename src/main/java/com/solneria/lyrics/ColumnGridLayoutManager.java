package com.solneria.lyrics;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on large screens, picks the span count whose column width
 * is closest to the reference column width, so that columns keep a uniform size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView;
    /**
     * The span count given to the constructor; computeSpanCount() starts from it each time.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // The search starts from the count given to the constructor, so each attach gives the
        // same result for the same width.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // The width is 0 before the first layout pass, so the count is recomputed once a global
        // layout has happened.
        if (recyclerView.getWidth() == 0) {
            // Can't calculate the span count this early. Wait for layout.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));

            return spanCount;
        }

        final Context context = recyclerView.getContext();

        if (!ScreenUtils.isLargeScreen(context)) {
            // Keep the requested span count on other screens
            return spanCount;
        }
        int deviceWidth = recyclerView.getWidth();
        // spanCount must be at least 1. For example, if the reference width were 1200 with
        // spanCount 3, the target would be 400. With a width of 1800, i = 3, 4, 5, 6 gives diffs
        // of 200, 50, 40 and 100, so the loop stops at 6 and returns 5.
        int targetColumnSize = ScreenUtils.getReferenceWidth(context) / spanCount;
        int last = Integer.MAX_VALUE;
        int bestFit = spanCount;
        int min = Integer.MAX_VALUE;

        // Calculate the best fit
        for (int i = spanCount; i < spanCount + 9; i++) {
            int columnWidth = deviceWidth / i;
            int diff = Math.abs(columnWidth - targetColumnSize);

            if (diff < min) {
                min = diff;
                bestFit = i;
            } else if (diff > last) { // diff is greater than last. End early
                return bestFit;
            }

            last = diff;
        }

        return bestFit;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Listen only once; the removal method was renamed in API 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so later layout passes, including one
                // triggered by the new span count, do not run it again.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager manager = (GridLayoutManager)recyclerView.getLayoutManager();
            // This recomputes from the outer spanCount field, the count given to the constructor.
            manager.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
