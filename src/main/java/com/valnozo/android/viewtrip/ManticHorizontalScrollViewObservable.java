package com.valnozo.android.viewtrip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every scroll change, and reports the end of a user scroll
 * once the drag and any fling after it have settled: the finger is up and the position has not
 * changed for SETTLE_DELAY ms. Scrolls made from code (smoothScrollTo) report no end.
 */
public class ManticHorizontalScrollViewObservable extends HorizontalScrollView {

	public interface OnScrollListener {
		void onScrollChanged(ManticHorizontalScrollViewObservable v, int x, int y, int oldx, int oldy);

		void onEndScroll(ManticHorizontalScrollViewObservable v);
	}

	private static final int SETTLE_DELAY = 100;

	private OnScrollListener onScrollListener;
	/** A finger is down. */
	private boolean touching = false;
	/** The user has moved the view and its end has not been reported yet. */
	private boolean userScrolled = false;

	private final Runnable endScrollCheck = new Runnable() {
		@Override
		public void run() {
			if (!touching && userScrolled) {
				userScrolled = false;
				if (onScrollListener != null) {
					onScrollListener.onEndScroll(ManticHorizontalScrollViewObservable.this);
				}
			}
		}
	};

	public ManticHorizontalScrollViewObservable(Context context) {
		super(context);
	}

	public ManticHorizontalScrollViewObservable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	// Touches are watched here rather than in onTouchEvent, which misses the down event when a
	// child takes it first.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				removeCallbacks(endScrollCheck);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				if (userScrolled) scheduleEndScrollCheck();
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (touching) {
			userScrolled = true;
		} else if (userScrolled) {
			// still flinging: wait for it to stop
			scheduleEndScrollCheck();
		}
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	private void scheduleEndScrollCheck() {
		removeCallbacks(endScrollCheck);
		postDelayed(endScrollCheck, SETTLE_DELAY);
	}
}
