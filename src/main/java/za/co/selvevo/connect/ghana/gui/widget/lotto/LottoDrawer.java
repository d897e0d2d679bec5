package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import za.co.selvevo.connect.ghana.R;

/**
 * Drawer that always shows the header and shows the selection, wheels, buttons and footer children
 * according to DrawerState. setState looks up children with ids header, selection, wheels, buttons
 * and footer and calls them without null checks, so all five must be in the layout.
 */
public class LottoDrawer extends FrameLayout {
	private static final String TAG = LottoDrawer.class.getSimpleName();

	/**
	 * The current state of the drawer, most closely matches the display of the drawer.
	 */
	DrawerState state = DrawerState.CLOSED;

	private int spareCount = 0;

	int extraHeight = 0;

	final DrawerHandler handler = new DrawerHandler(this);

	/**
	 * @param context
	 *            A Context used for creating the widget
	 */
	public LottoDrawer(Context context) {
		super(context);
	}

	/**
	 * @param context
	 *            A Context used for creating the widget
	 * @param attributeSet
	 *            Attributes from an inflater
	 */
	public LottoDrawer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * @param context
	 *            A Context used for creating the widget
	 * @param attributeSet
	 *            Attributes from an inflater
	 * @param style
	 *            A default style to apply
	 */
	public LottoDrawer(Context context, AttributeSet attributeSet, int style) {
		super(context, attributeSet, style);
	}

	/**
	 * Update the drawer display based on the requested state.
	 *
	 * @param state
	 *            the required state
	 */
	private void setState(DrawerState state) {
		this.state = state;

		final View header = findViewById(R.id.header);
		final View selection = findViewById(R.id.selection);
		final View wheels = findViewById(R.id.wheels);
		final View buttons = findViewById(R.id.buttons);
		final View footer = findViewById(R.id.footer);

		final int openHeight = getMeasuredHeight() + buttons.getMeasuredHeight() + footer.getMeasuredHeight() + 4;
		;
		final int closedHeight = header.getMeasuredHeight() + wheels.getMeasuredHeight() + buttons.getMeasuredHeight() + footer.getMeasuredHeight();

		// The heights come from the previous layout pass, because they are read before the
		// visibility changes below and the requestLayout at the end.
		extraHeight = openHeight - closedHeight;

		header.setVisibility(View.VISIBLE);

		switch (state) {
			case CLOSED:
				selection.setVisibility(View.GONE);
				wheels.setVisibility(View.GONE);
				buttons.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				// CLOSED and SELECTED clear any pending 1000 and 1001 messages from the handler.
				// OPEN leaves them queued and animates between the two heights.
				handler.removeMessages(1000);
				handler.removeMessages(1001);
				break;

			case SELECTED:
				selection.setVisibility(View.VISIBLE);
				wheels.setVisibility(View.GONE);
				buttons.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				handler.removeMessages(1000);
				handler.removeMessages(1001);
				break;

			case OPEN:
				selection.setVisibility(View.GONE);
				wheels.setVisibility(View.VISIBLE);
				buttons.setVisibility(View.VISIBLE);
				footer.setVisibility(View.VISIBLE);
				new DrawerAnimator(this, openHeight, closedHeight).start();
				break;

			default:
				break;
		}

		requestLayout();
	}

	/**
	 * Requests a new layout of the drawer in its current state.
	 */
	static void refreshLayout(LottoDrawer drawer) {
		switch (drawer.state) {
			default:
				break;
		}

		drawer.requestLayout();
	}

	/**
	 * Apply the drawer state.
	 *
	 * @param isOpen
	 *            the drawer is open
	 * @param isSelected
	 *            the drawer is currently closed but has selections
	 */
	public final void applyState(boolean isOpen, boolean isSelected) {
		// Open wins over selected, so applyState(true, true) gives OPEN.
		if (isOpen) {
			setState(DrawerState.OPEN);
		} else if (isSelected) {
			setState(DrawerState.SELECTED);
		} else {
			setState(DrawerState.CLOSED);
		}
	}
}
