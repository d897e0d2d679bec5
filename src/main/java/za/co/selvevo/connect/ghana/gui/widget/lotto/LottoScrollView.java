/*
 * Lets a lotto screen pin one child near the vertical middle and lock scrolling there, or unlock
 * it and jump to the bottom, focusing the add control when that control is enabled. The
 * scrollEnabled flag gates touch interception, ACTION_DOWN handling and the overridden scrollTo,
 * so while locked neither the user nor outside scrollTo calls move the content.
 */
package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.widget.GrayScrollView;

public class LottoScrollView extends GrayScrollView {
	private static final String TAG = LottoScrollView.class.getSimpleName();

	private boolean scrollEnabled = true;

	public LottoScrollView(Context context) {
		super(context);
	}

	public LottoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LottoScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void scrollToChild(View childView, boolean disableScroll) {
		if (disableScroll) {
			int totalTop = childView.getTop();
			View parentView = childView;
			int parentSpare = (getHeight() - childView.getHeight()) / 2;

			// Sums the child's top offset through each ancestor up to this view; if the chain
			// ends, or reaches a non-View parent before this view, nothing is scrolled or locked.
			for (;;) {
				ViewParent parent = parentView.getParent();

				if (null == parent) {
					return;
				}

				if (parent == this) {
					break;
				}

				if (parent instanceof View) {
					parentView = (View) parent;
					totalTop += parentView.getTop();
					continue;
				}

				return;
			}

			// Centres the child: a summed top of 1000 in an 800-high view with a 200-high child
			// (spare 300) scrolls to 700, clamped at 0. super.scrollTo skips the locked check in
			// the override below, so re-pinning works while already locked.
			super.scrollTo(0, Math.max(0, totalTop - Math.max(0, parentSpare)));
			scrollEnabled = false;
		} else {
			scrollEnabled = true;

			View addView = findViewById(R.id.add);
			if (addView != null) {
				if (addView.isEnabled()) {
					fullScroll(FOCUS_DOWN);
					addView.requestFocus();
				}
			}
		}
	}

	public void setInitialScroll(int initialScroll) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// While locked, ACTION_DOWN is not passed on and false is returned, so no drag can
				// start; other actions still reach the base class.
				if (scrollEnabled) {
					result = super.onTouchEvent(ev);
				}
				break;
			default:
				result = super.onTouchEvent(ev);
		}

		return result;
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scrollEnabled) {
			super.scrollTo(x, y);
		}
	}
}
