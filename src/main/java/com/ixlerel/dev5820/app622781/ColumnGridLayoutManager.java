/*
 * Keeps the column count requested through setSpanCount and, while attached to a RecyclerView,
 * gives GridLayoutManager a span count adapted to the view's width. calcSpanCount does the
 * adaptation; if the view has no width yet, it defers the work to a one-shot layout listener that
 * repeats it after layout.
 */
package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its column count to the width of the
 * attached {@link RecyclerView}, so that the column width stays close to a
 * reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The requested count, kept apart from the adapted count held by GridLayoutManager so each
	 * recalculation starts from the request.
	 */
	protected int spanCount;
	/**
	 * Weak, so the manager does not keep a detached view reachable; cleared on detach, which makes
	 * calcSpanCount return columns unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int calcSpanCount(int columns) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return columns;
		}

		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(recyclerView));
			return columns;
		}

		Context context = recyclerView.getContext();
		if(ScreenUtils.adaptsColumns(context)) {
            // Example: reference width 1080 and 3 columns give 360; for a view 1600 wide, 3
            // columns deviate by 173, 4 by 40, 5 by 40 (a tie keeps 4), 6 by 94, which grows and
            // ends the loop, so 4 is chosen. columns must be above zero.
            final int expectedColumnWidth = ScreenUtils.getReferenceWidth(context) / columns;
            // At most columns through columns + 8 are tried.
            final int maxColumnSpan = 9;
            final int totalWidth = recyclerView.getWidth();

            int result = columns;
            int prevColumnWidth = Integer.MAX_VALUE;
            int columnWidth = Integer.MAX_VALUE;

            // Try increasing column counts until the deviation from the expected width grows again.
            for (int i = 0; i < maxColumnSpan; i++) {
                int numColumns = columns + i;
                int newColumnWidth = Math.abs(totalWidth / numColumns - expectedColumnWidth);
                if (newColumnWidth < columnWidth) {
                    result = numColumns;
                    columnWidth = newColumnWidth;
                } else if (newColumnWidth > prevColumnWidth) {
                    break;
                }
                prevColumnWidth = newColumnWidth;
            }

            columns = result;
        }
		
		return columns;
	}

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // super.setSpanCount is called directly so spanCount keeps the requested count, not the
        // adapted one.
        super.setSpanCount(calcSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columns) {
        super.setSpanCount(columns);
        spanCount = columns;
    }

    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener {

	    private RecyclerView recyclerView;
	    
	    public SpanRecalcListener(RecyclerView recyclerView) {
	        this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View listViewHost = recyclerView;

			// The listener removes itself before recalculating so it runs once;
			// removeOnGlobalLayoutListener exists only from API 16.
			if (Build.VERSION.SDK_INT < 16) {
				listViewHost.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				listViewHost.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
            // recalculate the span count once the view has been laid out

            // If the width is still 0, a new listener is registered.
            ColumnGridLayoutManager.super.setSpanCount(calcSpanCount(spanCount));
        }
	};
}
