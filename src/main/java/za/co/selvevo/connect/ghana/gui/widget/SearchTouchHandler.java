package za.co.selvevo.connect.ghana.gui.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The search field's touches: a tap is handed to the focus action, a long press on a field with
 * text to the clear action.
 */
public class SearchTouchHandler implements View.OnLongClickListener, View.OnTouchListener {

    private final EditText field;
    private final Runnable clear;
    private final Runnable focus;

    public SearchTouchHandler(EditText field, Runnable clear, Runnable focus) {
        this.field = field;
        this.clear = clear;
        this.focus = focus;
    }

    @Override
    public boolean onLongClick(View view) {
        if (field.getText().length() > 0) {
            clear.run();
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            focus.run();
        }
        return false;
    }
}
