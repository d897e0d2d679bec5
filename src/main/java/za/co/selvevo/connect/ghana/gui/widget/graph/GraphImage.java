/*
 * Draws a graph into an offscreen bitmap through a GraphRenderer and shows it under a touch
 * marker. The renderer is created in onLayout at the view's size, so data given through setData
 * before the first layout is only stored; after that, setData resets the renderer and renders
 * again. Each new bitmap calls the listener's onRefresh.
 */
package za.co.selvevo.connect.ghana.gui.widget.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import za.co.selvevo.connect.ghana.entity.Template;

public class GraphImage extends View {

	private static final String TAG = GraphImage.class.getSimpleName();

	private int height;
	private int width;
	private float touchX = -1;

	private GraphVariance variance;

	private Template.TemplateElement xAxisElement;
	private Template.TemplateElement yAxisElement;

	private Bitmap bitmap;

	private boolean dirty = false;
	private GraphRenderer renderer;
	private List data;
	private Context context;
	private GraphListener listener;

	public GraphImage(Context context) {
		super(context);
	}

	public GraphImage(Context context, List data, GraphVariance variance, Template.TemplateElement xAxisElement, Template.TemplateElement yAxisElement, GraphListener listener) {
		super(context);
		this.variance = variance;
		this.context = context;
		this.xAxisElement = xAxisElement;
		this.yAxisElement = yAxisElement;
		this.data = data;
		this.listener = listener;
	}

	/**
	 * Clears dirty and requests a redraw; the listener's onRefresh lets the owning Graph hide its
	 * progress indicator.
	 */
	private void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		dirty = false;
		invalidate();
		listener.onRefresh();
	}

	public final void setData(List data, Template.TemplateElement xAxisElement, Template.TemplateElement yAxisElement) {
		this.data = data;
		this.xAxisElement = xAxisElement;
		this.yAxisElement = yAxisElement;
		if (this.renderer != null) {
			// A new data set removes the marker until the next touch.
			this.touchX = -1;
			renderer.reset();
			renderer.setData(data, xAxisElement, yAxisElement);
			dirty = true;
			setBitmap(renderer.render(variance));
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Until a bitmap exists, a white background is drawn instead.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		} else {
			canvas.drawColor(Color.WHITE);
		}

		if (renderer != null) {
			// -1 means no touch yet; the marker is drawn over the cached bitmap, so moving it
			// needs no new render.
			if (this.touchX != -1) {
				renderer.drawMarker(canvas, this.touchX);
			}
		}

		super.onDraw(canvas);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Runs on every layout pass, rebuilding the renderer at the current size and rendering
		// again even when the size is unchanged.
		height = this.getHeight();
		width = this.getWidth();

		// Create and draw to offscreen bitmap
		renderer = new GraphRenderer(context, data, xAxisElement, yAxisElement, width, height);
		renderer.initialize();
		dirty = true;
		setBitmap(renderer.render(variance));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Down and move both record the x position and redraw; returning true for every event
		// keeps the gesture's later move events coming to this view.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				touchX = ev.getX();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touchX = ev.getX();
				invalidate();
				break;
		}

		return true;
	}

	/**
	 * Takes effect at the next render; it does not redraw by itself.
	 */
	public void setGraphVariance(GraphVariance variance) {
		this.variance = variance;
	}
}
