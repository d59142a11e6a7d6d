/*
 * Supplies a GridView to PullToRefreshBase and tells when it sits at its top or bottom edge.
 * Adapter, scroll listener and empty view calls pass through to the inner grid.
 */
package com.evriza.photoflow.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView with pull to refresh. The grid takes the layout's GridView attributes (numColumns,
 * spacing and so on).
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gridView = new GridView(context, attrs);
		// The layout's id stays on this view only.
		gridView.setId(View.NO_ID);
		return gridView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		GridView grid = mRefreshableView;
		// An empty grid counts as being at both edges, so pulls still work with no items.
		if (grid.getCount() == 0) {
			return true;
		}
		View first = grid.getChildAt(0);
		// At the top only when item 0 is shown and its row has not moved above the top padding; a
		// null child means nothing is laid out yet.
		return grid.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= grid.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		GridView grid = mRefreshableView;
		if (grid.getCount() == 0) {
			return true;
		}
		View last = grid.getChildAt(grid.getChildCount() - 1);
		// At the bottom when the last item is shown and its bottom sits above the bottom padding.
		return grid.getLastVisiblePosition() == grid.getCount() - 1 && last != null
				&& last.getBottom() <= grid.getHeight() - grid.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mRefreshableView.setOnScrollListener(listener);
	}

	/** The empty view shows in the grid's place while the adapter is empty. */
	public void setEmptyView(View emptyView) {
		// Adds the empty view over the grid in the wrapper, so it must not already have a parent;
		// setEmptyView then switches which of the two is visible.
		mRefreshableViewWrapper.addView(emptyView);
		mRefreshableView.setEmptyView(emptyView);
	}
}
