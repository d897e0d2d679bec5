package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds exactly three children and can give each a share of the height. Until setPercentages is
 * called, children keep the sizes from the normal LinearLayout pass.
 */
public class Consensus extends LinearLayout {

	/**
	 * -1 means "not set": that child is not measured again and keeps its LinearLayout size.
	 */
	private float topPercent = -1;
	private float middlePercent = -1;
	private float bottomPercent = -1;

	public Consensus(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Mode and size come from the height spec; they give the height that the fractions are
		// taken of.
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Used as is when the spec is UNSPECIFIED; AT_MOST also caps at 2000.
		int myHeight = 2000;
		if (heightMode == MeasureSpec.EXACTLY) {
			myHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			myHeight = Math.min(2000, heightSize);
		}

		// Exactly three children are required; any other count throws on every measure pass.
		if (this.getChildCount() != 3) {
			throw new RuntimeException("Incorrect amount of views. Consensus currently only supports 3 views for Buy Hold and Sell");
		}

		View v1 = this.getChildAt(0);
		View v2 = this.getChildAt(1);
		View v3 = this.getChildAt(2);

		if (topPercent != -1) {
			v1.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (myHeight * topPercent), MeasureSpec.EXACTLY));
		}

		if (middlePercent != -1) {
			v2.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (myHeight * middlePercent), MeasureSpec.EXACTLY));
		}

		if (bottomPercent != -1) {
			v3.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (myHeight * bottomPercent), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Sets the height of each of the three child views as a percentage of this view's height.
	 * 
	 * @param top
	 *            percentage for the first view, e.g. 23
	 * @param middle
	 *            percentage for the second view, e.g. 54
	 * @param bottom
	 *            percentage for the third view, e.g. 23
	 */
	public void setPercentages(final int top, final int middle, final int bottom) {
		// Whole percentages become fractions, e.g. 23 -> 0.23; with a height of 1000 that child
		// gets about 230, since the cast truncates.
		topPercent = top * 0.01f;
		middlePercent = middle * 0.01f;
		bottomPercent = bottom * 0.01f;

		// A new layout pass is needed so onMeasure runs again with the new fractions.
		requestLayout();
		invalidate();
	}
}
