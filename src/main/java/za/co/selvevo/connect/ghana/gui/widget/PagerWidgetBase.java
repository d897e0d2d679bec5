package za.co.selvevo.connect.ghana.gui.widget;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager's pages, each a view: a subclass gives their number and builds each one.
 */
public abstract class PagerWidgetBase extends PagerAdapter {

    /**
     * multiPage tells whether there is more than one page; the pages don't depend on it.
     */
    public PagerWidgetBase(Activity activity, boolean multiPage) {
    }

    public abstract int getPageCount();

    protected abstract View getPageView(ViewGroup container, int position);

    /**
     * The page the pager opens on.
     */
    public int getStartPosition() {
        return 0;
    }

    @Override
    public int getCount() {
        return getPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = getPageView(container, position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }
}
