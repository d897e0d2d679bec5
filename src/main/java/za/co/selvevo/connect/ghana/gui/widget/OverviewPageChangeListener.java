/*
 * Stands between a ViewPager and another page-change listener: each callback goes on to that
 * listener unchanged, and a page selection first moves the indicator's filled dot.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Follows the pager's page on the indicator and hands each page change on to the listener.
 */
public final class OverviewPageChangeListener implements ViewPager.OnPageChangeListener {

    private final PagerAdapter adapter;
    private final PageIndicator indicator;
    private final ViewPager.OnPageChangeListener listener;

    public OverviewPageChangeListener(ViewPager pager, PagerAdapter adapter, PageIndicator indicator,
            ViewPager.OnPageChangeListener listener) {
        this.adapter = adapter;
        this.indicator = indicator;
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        listener.onPageScrolled(position, offset, offsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The modulo folds a position past the page count back onto a dot: with 3 pages, position
        // 7 fills dot 1; a count of zero throws ArithmeticException.
        indicator.setCurrentPage(position % adapter.getCount());
        listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        listener.onPageScrollStateChanged(state);
    }
}
