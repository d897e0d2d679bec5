/*
 * Builds one overview page per XmlTag and fills its two panel slots with panels made by
 * PanelFactory. instantiateItem inflates the page, applies the background colour or image, and
 * places each "overviewpanel" child whose index is "1" or "2" into the matching slot, recording it
 * in panelsByIndex. refreshPanels later sends changed data types to every recorded panel and, when
 * "overviewpanel" itself changed, rebuilds the slots of a given container from the data handler's
 * records. panelsByIndex holds only the keys "1" and "2" across all pages, so each newly built
 * panel replaces the entry of an earlier one with the same index.
 */
package app.overview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.gui.widget.PagerWidgetBase;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

/**
 * Pager adapter class is responsible for creating and displaying overview pages
 *
 */
@SuppressWarnings("WeakerAccess")
public class OverviewPagerAdapter extends PagerWidgetBase implements ViewPager.OnPageChangeListener {

    private List<XmlTag> tags;
    public Activity activity;
    public Map<String, BasePanel> panelsByIndex = new HashMap<String, BasePanel>();
    private static final String TAG = OverviewPagerAdapter.class.getSimpleName();
    public String backgroundImageName;
    public ViewGroup currentPage;

    public OverviewPagerAdapter(Activity activity, List<XmlTag> tags) {
        // The second argument is true only when there are two or more pages.
        super(activity, tags.size() > 1);
        this.activity = activity;
        this.tags = tags;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        //Create the overview page and add it to container
        currentPage = (ViewGroup) LayoutInflater.from(this.activity)
                .inflate(R.layout.overview_page, container, false);


        // Page settings
        XmlTag page = this.tags.get(position);

        // Add a color background, if defined
        String color = StringUtils.nullToEmpty(page.getAttribute("bgcolor"));
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
        // a bad "bgcolor" stops the page from being built.
        if (color.length() > 0) {
            currentPage.setBackgroundColor(Color.parseColor(color));
        }
        // Add a background image, if defined
        String bgimage = StringUtils.nullToEmpty(page.getAttribute("bgimage"));
        if (bgimage.length() > 0) {
            // See if the image is available in the loader
            Bitmap bitmap = ((FNBZone)activity.getApplication()).getIconHandler().getBitmap(bgimage, activity);
            // When the icon handler has no bitmap yet, only the image name is kept; with several
            // pages the field ends up holding the name from the last page that lacked its image.
            if (bitmap != null) {
                // if avaliable, use it!
                ImageView imageView = (ImageView) currentPage.findViewById(R.id.background_image);
                Drawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                imageView.setImageDrawable(bitmapDrawable);
            } else {
                // If not, keep the image name
                this.backgroundImageName = bgimage;
            }
        }

        // Unique control ID for referencing
        String id = StringUtils.nullToEmpty(page.getAttribute("id"));
        if (bgimage.length() > 0) {
            currentPage.setTag(id);
        }

        // Loop through panels
        ViewGroup placementView;
        for (XmlTag panel: page.getChildren("overviewpanel")) {
            String panelType = panel.getAttribute("type");
            if (panelType != null && panelType.length() > 0) {
                BasePanel panelInstance = PanelFactory.createPanel(panelType);
                if (panelInstance != null) {
                    View panelView = panelInstance.createView(this.activity, this.currentPage, panel);
                    if (panelView != null) {
                        placementView = null;
                        String index = panel.getAttribute("index");
                        // A panel whose index is neither "1" nor "2" gets a view built but is
                        // never added to the page or to panelsByIndex, so refreshPanels never
                        // notifies it.
                        if ("1".equals(index)) {
                            panelsByIndex.put("1", panelInstance);
                            placementView = (ViewGroup) this.currentPage.findViewById(R.id.panel1);
                        } else if ("2".equals(index)) {
                            panelsByIndex.put("2", panelInstance);
                            placementView = (ViewGroup) this.currentPage.findViewById(R.id.panel2);
                        }
                        if (placementView != null) {
                            placementView.addView(panelView);
                        }
                    }
                }
            }
        }

        // Add this page to the view group
        container.addView(this.currentPage);

        //Set an ID for this page
        this.currentPage.setTag("overviewPage-" + position);

        // Return the page
        return this.currentPage;
    }

    public void refreshPanels (String types[], String parents[], ViewGroup container) {

        // When either array is null or empty, nothing happens at all, not even the per-panel
        // notification below.
        if (types == null || types.length <= 0) {
            return;
        }
        if (parents == null || parents.length <= 0) {
            return;
        }

        // Pass the updated names to each panel
        for (BasePanel panel: this.panelsByIndex.values()) {
            // Each panel decides for itself whether a type and parent pair concerns it.
            panel.onDataChanged(types, parents);
        }

        FNBZone app = (FNBZone) this.activity.getApplication();
        ViewGroup placementView;

        // Go through all panel names.
        for (String type: types) {
            // The first "overviewpanel" entry rebuilds every panel record and then returns, so
            // that type listed twice still rebuilds only once.
            if ("overviewpanel".equals(type)) {

                // Get the panel data
                List<DataRecord> actions = app.getDataHandler().getRecords("overviewpanel");
                // A null or empty record list returns before any slot is touched, so the panels
                // already shown stay in place.
                if (actions == null) { return; }

                if (actions.size() <= 0) {
                    return;
                }

                // go through the actions
                for (DataRecord action: actions) {

                    // Get the tag and its properties
                    XmlTag panel = XmlTag.parse(XmlTag.toXml(action));

                    //Check if panel type is specified
                    String panelType = panel.getAttribute("type");
                    if (panelType != null && panelType.length() > 0) {

                        //Create the panel instance for this type
                        BasePanel panelInstance = PanelFactory.createPanel(panelType);

                        if (panelInstance != null) {

                            // Get the view for this instance
                            View panelView = panelInstance.createView(this.activity, container, panel);
                            if (panelView != null) {

                                // Add panel to the page container
                                placementView = null;
                                String index = panel.getAttribute("index");
                                if ("1".equals(index)) {
                                    panelsByIndex.put("1", panelInstance);
                                    placementView = (ViewGroup) container.findViewById(R.id.panel1);
                                } else if ("2".equals(index)) {
                                    panelsByIndex.put("2", panelInstance);
                                    placementView = (ViewGroup) container.findViewById(R.id.panel2);
                                }
                                if (placementView != null) {
                                    // The slot is emptied first so it shows only the rebuilt
                                    // panel. In instantiateItem the page is freshly inflated, so
                                    // no removal is needed there.
                                    placementView.removeAllViews();
                                    placementView.addView(panelView);
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public int getPageCount() {
        return this.tags.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View getPageView(ViewGroup container, int position) {
        // Pages are built in instantiateItem, so this hook supplies no view.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return this.tags.size();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so identity comparison
        // matches a view to its page.
        return view == object;
    }
}
