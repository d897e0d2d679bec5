/*
 * Shows a wheel drawable and turns vertical drags on it into drag and release calls, reporting the
 * chosen value to a WheelListener. The gesture detector sees each touch first, and anything it
 * consumes skips the drag handling. The programmatic moves act only when the current drawable is a
 * WheelDrawable: snapTo selects at once, while animateTo, jumpTo and nudgeBy post runnables that
 * run later on the view's message queue. Touch handling uses the drawable passed to
 * setImageDrawable(WheelDrawable), not getDrawable().
 */
package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import za.co.selvevo.connect.ghana.R;

public class LottoWheelView extends ImageView {
	private static final String TAG = LottoWheelView.class.getSimpleName();

	private GestureDetector gestureDetector;
	private float touchStartY = 0.0F;

	private WheelDrawable wheelDrawable;

	final int segmentCount;

	final int segmentSize;

	WheelListener listener;

	public LottoWheelView(Context context) {
		super(context);

		this.gestureDetector = new GestureDetector(context, new WheelGestureListener(this));

		this.segmentSize = 1;
		this.segmentCount = 0;
	}

	public LottoWheelView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.LottoWheelView);
		// Reads the first two LottoWheelView styleable attributes; without them the count is 0 and
		// the size 1, the same values the context-only constructor uses.
		this.segmentCount = attrs.getInt(0, 0);
		this.segmentSize = attrs.getInt(1, 1);

		this.gestureDetector = new GestureDetector(context, new WheelGestureListener(this));

		attrs.recycle();
	}

	public LottoWheelView(Context context, AttributeSet attributeSet, int style) {
		super(context, attributeSet, style);

		TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.LottoWheelView);
		this.segmentCount = attrs.getInt(0, 0);
		this.segmentSize = attrs.getInt(1, 1);

		this.gestureDetector = new GestureDetector(context, new WheelGestureListener(this));

		attrs.recycle();
	}

	/**
	 * Passes a state change of the wheel on to the listener, if any.
	 */
	static void notifyStateChanged(LottoWheelView view, boolean active) {
		if (view.listener != null) {
			view.listener.onStateChanged(view, active);
		}
	}

	public final void snapTo(int offset) {
		Drawable d = getDrawable();
		if (d instanceof WheelDrawable) {
			WheelDrawable wheelDrawable = (WheelDrawable) d;
			// The drawable returns the offset it actually selected, and that value, not the
			// requested one, is reported to the listener.
			offset = wheelDrawable.select(offset);

			if (null != listener) {
				listener.onValueSelected(this, offset);
			}
		}
	}

	public final void animateTo(int offset, boolean reverse) {
		Drawable d = getDrawable();
		if (d instanceof WheelDrawable) {
			WheelDrawable wheelDrawable = (WheelDrawable) d;

			post(new SpinAnimation(this, wheelDrawable, offset, reverse));
		}
	}

	public final void setListener(WheelListener listener) {
		this.listener = listener;
	}

	public final void jumpTo(int offset) {
		Drawable d = getDrawable();
		if (d instanceof WheelDrawable) {
			WheelDrawable wheelDrawable = (WheelDrawable) d;
			post(new JumpRunnable(this, wheelDrawable, offset));
		}
	}

	public final void nudgeBy(int dir) {
		Drawable d = getDrawable();
		if (d instanceof WheelDrawable) {
			WheelDrawable wheelDrawable = (WheelDrawable) d;
			post(new NudgeRunnable(this, wheelDrawable, dir));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (ev == null) {
			return result;
		}

		// Keeps the parent, such as a scroll view, from taking over the vertical drag meant for
		// the wheel.
		this.getParent().requestDisallowInterceptTouchEvent(true);

		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				result = true;
				touchStartY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Releases with the total vertical travel since ACTION_DOWN and the listener's
				// current selection, or null when there is no listener; a negative result means no
				// value was chosen, and the listener is then not told.
				int offset = wheelDrawable.release(ev.getY() - touchStartY, listener == null ? null : listener.getSelection(this));
				if (offset < 0) {
					result = true;
					break;
				}
				result = true;
				if (listener != null) {
					listener.onValueSelected(this, offset);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				result = true;
				// Displacement is measured from the down point, not from the last move: down at
				// 120 and a move to 180 drags by 60.
				wheelDrawable.drag(ev.getY() - touchStartY);
				break;
			case MotionEvent.ACTION_CANCEL:
				result = true;
				// A cancelled gesture drags the wheel back to zero displacement.
				wheelDrawable.drag(0.0F);
				break;
			default:
				result = super.onTouchEvent(ev);
		}

		return result;
	}

	public void setImageDrawable(WheelDrawable drawable) {
		this.wheelDrawable = drawable;
		super.setImageDrawable(drawable);
	}
}
