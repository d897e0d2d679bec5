package za.co.selvevo.connect.ghana.gui.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of items that shows its current item; a drag up or down by a third of its height turns
 * it one item on or back. Its scrolling listeners hear of each turn. With no items the current
 * item is -1.
 */
public class WheelView extends FrameLayout {

    /**
     * Told when the wheel starts and ends a turn.
     */
    public interface ScrollingListener {
        void onScrollingStarted(WheelView wheel);

        void onScrollingFinished(WheelView wheel);
    }

    private final List<ScrollingListener> scrollingListeners = new ArrayList<ScrollingListener>();
    private BaseAdapter adapter;
    private int currentItem = -1;
    private float touchStartY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            currentItem = Math.min(Math.max(currentItem, 0), adapter.getCount() - 1);
            showCurrentItem();
        }
    };

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }

    public BaseAdapter getViewAdapter() {
        return adapter;
    }

    public void addScrollingListener(ScrollingListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Turns the wheel to the item (kept within the items); the listeners hear of a change.
     */
    public void setCurrentItem(int index) {
        int item = adapter == null ? -1 : Math.min(Math.max(index, 0), adapter.getCount() - 1);
        if (item != currentItem) {
            for (ScrollingListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
            currentItem = item;
            showCurrentItem();
            for (ScrollingListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private void showCurrentItem() {
        removeAllViews();
        if (currentItem >= 0) {
            addView(adapter.getView(currentItem, null, this));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float drag = event.getY() - touchStartY;
            if (Math.abs(drag) > getHeight() / 3f) {
                setCurrentItem(currentItem + (drag < 0 ? 1 : -1));
            }
        }
        return true;
    }
}
