/*
 * A touch listener for the map picker's overlay that hides the request bubble with the bubble-out
 * animation whenever the overlay is touched, and returns false so the touch still passes on.
 */
package za.co.selvevo.connect.ghana.gui.widget.map;

import android.view.MotionEvent;
import android.view.View;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.StringUtils;

final class BubbleHideListener implements View.OnTouchListener {
  final MapPickerWidget owner;

  BubbleHideListener(MapPickerWidget widget) {
    owner = widget;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    StringUtils.hideWithAnimation(owner.activity, owner.rootView.findViewById(R.id.requestBubble), R.anim.map_bubble_out);
    return false;
  }
}
