/*
 * Video view that fills whatever size its parent grants instead of keeping the video's aspect
 * ratio.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class Splash extends VideoView {

	String logTag = Splash.class.getSimpleName();

	public Splash(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// getDefaultSize with a default of 0 returns the spec size for EXACTLY and AT_MOST and 0
		// for UNSPECIFIED, so a 720 by 1280 spec gives exactly 720 by 1280.
		final int width = getDefaultSize(0, widthMeasureSpec);
		final int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
