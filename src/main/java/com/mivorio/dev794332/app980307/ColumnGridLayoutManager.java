package com.mivorio.dev794332.app980307;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks its column count from the RecyclerView's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Last value passed to setSpanCount; it is the starting count for each recalculation.
     */
    protected int spanCount;
    /**
     * The count given to the constructor; the ideal column width is taken from it.
     */
    private final int initialColumnCount;

    public ColumnGridLayoutManager(Context context, int defaultColumnCount)
    {
        super(context, defaultColumnCount);
        initialColumnCount = defaultColumnCount;
    }

    @Override
    public void setSpanCount(int value)
    {
        super.setSpanCount(value);
        spanCount = value;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Tries counts from defaultColumnCount upward only, so repeated recalculation never lowers the
     * column count. Example: target width 1200 and a constructor count of 3 give an ideal of 400. A width of 1600
     * gives diffs 133, 0 and 80 for 3, 4 and 5 columns, so the loop stops and picks 4.
     */
    protected final int calculateSpanCount(int defaultColumnCount)
    {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return defaultColumnCount;

        final int total = recyclerView.getWidth();
        // Width is 0 before the first layout pass.
        if (total == 0)
        {
            // Since we have no width, we don't know how many columns we want.
            // Wait for a global layout and calculate again.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultColumnCount;
        }

        Context context = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveColumns(context))
        {
            // initialColumnCount must be above 0, or this divides by zero.
            final int ideal = ThemeUtils.getTargetGridWidth(context) / initialColumnCount;
            int lastDiff = Integer.MAX_VALUE;
            int bestDiff = lastDiff;
            int bestColumn = defaultColumnCount;
            // At most 9 candidates: default through default + 8.
            for (int i = 0; i < 9; i++)
            {
                int columnCount = defaultColumnCount + i;
                int diff = Math.abs(total / columnCount - ideal);
                if (diff < bestDiff)
                {
                    bestDiff = diff;
                    bestColumn = columnCount;
                }
                else if (diff > lastDiff)
                {
                    // Numbers got higher so we can stop
                    break;
                }
                lastDiff = diff;
            }
            return bestColumn;
        }

        recyclerView.getWidth();
        return defaultColumnCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            final View view = recyclerView;
            // The listener removes itself first so it runs once. Before API 16 only the older
            // removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            // setSpanCount also updates spanCount, so the next recalculation starts from this
            // result.
            glm.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
