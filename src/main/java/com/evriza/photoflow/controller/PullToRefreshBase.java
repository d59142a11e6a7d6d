/*
 * Stacks a header indicator, the subclass's view in a FrameLayout wrapper, and a footer indicator
 * vertically. checkPull records the down position and marks a pull once a move passes the touch
 * slop while the subclass reports the matching edge. From then on this view intercepts the
 * gesture, and on ACTION_UP onTouchEvent shows the indicator and calls the listener. mRefreshing
 * blocks new pulls until onRefreshComplete.
 */
package com.evriza.photoflow.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds a scrolling view between two indicators. Dragging down while the view is at its top calls
 * onPullDownToRefresh, dragging up while it is at its bottom calls onPullUpToRefresh; the indicator
 * shows until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * PULL_FROM_START allows only downward pulls, PULL_FROM_END only upward ones, and BOTH allows
	 * either.
	 */
	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public static interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected T mRefreshableView;
	protected FrameLayout mRefreshableViewWrapper;
	private TextView mHeader;
	private TextView mFooter;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private int mTouchSlop;
	private float mDownY;
	// 1 = pulling down at the top, -1 = pulling up at the bottom, 0 = not pulling
	private int mPulling = 0;
	private boolean mRefreshing = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = createIndicator(context, "正在刷新...");
		mFooter = createIndicator(context, "正在加载...");
		// Runs from this constructor before a subclass's own fields are initialized, so
		// implementations must not rely on them.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the wrapper all space left after the indicators, which take
		// none while GONE.
		addView(mRefreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView createIndicator(Context context, String text) {
		TextView indicator = new TextView(context);
		indicator.setText(text);
		indicator.setGravity(Gravity.CENTER);
		// mTouchSlop must be set before the indicators are made, since it is their padding.
		int padding = mTouchSlop;
		indicator.setPadding(0, padding, 0, padding);
		indicator.setVisibility(View.GONE);
		return indicator;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(View.GONE);
		mFooter.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true once a pull starts takes the rest of the gesture from the child view.
		return checkPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		checkPull(ev);
		int action = ev.getAction();
		// Without a listener a finished pull does nothing, and mRefreshing stays false.
		if (action == MotionEvent.ACTION_UP && mPulling != 0 && mListener != null) {
			mRefreshing = true;
			if (mPulling > 0) {
				mHeader.setVisibility(View.VISIBLE);
				mListener.onPullDownToRefresh(this);
			} else {
				mFooter.setVisibility(View.VISIBLE);
				mListener.onPullUpToRefresh(this);
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mPulling = 0;
		}
		// Always consumes the event, so touches reaching this view do not pass up to the parent.
		return true;
	}

	/** Watches a drag and tells whether it has become a pull. */
	private boolean checkPull(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mPulling == 0 && !mRefreshing) {
			// Decided once per gesture: a later change of direction in the same drag keeps
			// mPulling. Example: with slop 16, a move from y 100 to 120 (dy 20) at the top starts
			// a pull down.
			float dy = ev.getY() - mDownY;
			if (dy > mTouchSlop && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) {
				mPulling = 1;
			} else if (dy < -mTouchSlop && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
				mPulling = -1;
			}
		}
		return mPulling != 0;
	}
}
