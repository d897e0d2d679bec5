/*
 * Builds a news list from the template's auxiliary elements, turning each comms or banner element
 * into a TemplateComponent whose view is tagged with the component, its UI id and its parent.
 * onCreate lays the views out by group: each named group's elements, sorted by that group's sort
 * field, come first, then uncategorised elements under the default group. With neither kind of
 * group every element is added in template order. handleAction later passes an updated UI id to
 * each tagged child so it can refresh, and onClick routes item and overlay clicks to the inherited
 * handler using those tags. dispatchTemplate shows the title handling only when a button or the
 * tabs need it.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import fnb.cache.ImageCache;
import fnb.template.ElementComparator;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.BannerComponent;
import za.co.selvevo.connect.ghana.entity.CommsComponent;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.entity.TemplateComponent;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.Group;
import za.co.selvevo.connect.ghana.gui.widget.PageButton;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateNewsViewActivity extends ZoneActivity
{
    private static final String TAG = TemplateNewsViewActivity.class.getSimpleName();

    /**
     * The tags let handleAction find the component and let onClick recover the UI id and parent.
     * Returns null when the component makes no view.
     */
    private static View createView(LayoutInflater inflater, ImageCache iconHandler, TemplateComponent component)
    {
        View view = component.createView(inflater, iconHandler);

        if (view != null)
        {
            view.setTag(R.string.MODEL, component);
            view.setTag(R.string.UIID, component.getUiId());
            view.setTag(R.string.PARENT, component.getParent());
        }
        else
        {
            view = null;
        }

        return view;
    }

    private static TemplateComponent createComponent(TemplateElement element)
    {
        // Comms is checked before banner; any other type gives null, which callers skip.
        return (element.isType("comms") ? CommsComponent.create(element) : element.isType("banner") ? BannerComponent.create(element) : null);
    }

    /**
     * Title handling is applied only when a button has text or an icon, or tabs are on and special
     * zones exist. Otherwise the taskbar is hidden and the inherited dispatchTemplate is not called.
     */
    @Override
    public final void dispatchTemplate(Template template)
    {
        boolean showTitle = false;

        PageButton leftButton = template.getLeftButton();

        if (leftButton != null)
        {
            if (!StringUtils.isEmpty(leftButton.text))
            {
                showTitle = true;
            }
        }

        PageButton rightButton = template.getRightButton();

        if (rightButton != null)
        {
            if (!StringUtils.isEmpty(rightButton.text))
            {
                showTitle = true;
            }
        }

        // Text and icons are checked in separate passes; any one of the four non-empty fields is
        // enough to show the title.
        leftButton = template.getLeftButton();

        if (leftButton != null)
        {
            if (!StringUtils.isEmpty(leftButton.iconId))
            {
                showTitle = true;
            }
        }

        rightButton = template.getRightButton();

        if (rightButton != null)
        {
            if (!StringUtils.isEmpty(rightButton.iconId))
            {
                showTitle = true;
            }
        }

        // Only the presence of the drawer_layout view is tested here; the variable is reused below
        // for a different view.
        View taskbar = findViewById(R.id.drawer_layout);
        List specialZones = ((FNBZone)getApplication()).getTemplateHandler().getTabs();
        
        // Tabs force the title only when all four hold: the drawer layout exists, the tab list is
        // non-null and non-empty, and the template has tabsOn set.
        if (taskbar != null && specialZones != null && specialZones.size() > 0 && template.tabsOn)
        {
            showTitle = true;
        }
        
        if (showTitle)
        {
            super.dispatchTemplate(template);
        }
        else
        {
            // Hides the taskbar view, not the drawer_layout view tested above.
            taskbar = findViewById(R.id.taskbar);

            if (taskbar != null)
            {
                taskbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final void handleAction(String updatedUiId)
    {
        // The superclass runs first; then each direct child of the news container that carries a
        // MODEL tag updates itself, and children without that tag are skipped.
        super.handleAction(updatedUiId);

        ImageCache iconHandler = ((FNBZone)getApplication()).getIconHandler();
        ViewGroup itemContainer = (ViewGroup)findViewById(R.id.news);

        for (int count = 0; count < itemContainer.getChildCount(); count++)
        {
            View view = itemContainer.getChildAt(count);
            TemplateComponent component = (TemplateComponent)view.getTag(R.string.MODEL);

            if (component != null)
            {
                component.updateView(view, updatedUiId, iconHandler);
            }
        }
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.zone_template_news_view;
    }

    @Override
    protected final boolean hasDrawer()
    {
        return true;
    }

    @Override
    protected final boolean hasMenu()
    {
        return false;
    }

    @Override
    protected final ZoneActivity getRootActivity()
    {
        return this;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.newsitem:
            onClick((String)view.getTag(R.string.ID), (String)view.getTag(R.string.TYPE), (String)view.getTag(R.string.UIID), (String)view.getTag(R.string.PARENT));
            break;

        case R.id.item_overlay:
            View container = (View)view.getParent();
            onClick((String)view.getTag(R.string.ID), (String)view.getTag(R.string.TYPE), (String)container.getTag(R.string.UIID), (String)container.getTag(R.string.PARENT));
            break;

        default:
            super.onClick(view);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (template != null)
        {
            ViewGroup container = (ViewGroup)findViewById(R.id.news);
            LayoutInflater inflater = getLayoutInflater();
            ImageCache iconHandler = ((FNBZone)getApplication()).getIconHandler();
            // The same elements list feeds the named groups, the default group and the fallback
            // below.
            List elements = template.getAuxiliaryElements();

            List groups = template.getGroups();

            if (groups != null && groups.size() > 0)
            {
                for (Iterator iterator = groups.iterator(); iterator.hasNext();)
                {
                    Group group = (Group)iterator.next();

                    List sortedElements = new ArrayList();

                    // Every group scans the whole element list, so an element whose category
                    // matches several groups is added under each of them.
                    for (int count = 0; count < elements.size(); count++)
                    {
                        TemplateElement element = (TemplateElement)elements.get(count);

                        // An element without a category belongs to the default group. When groups
                        // exist, an element whose non-empty category matches no group is never
                        // shown.
                        if (group.value.equals(element.getAttribute("category")))
                        {
                            sortedElements.add(element);
                        }
                    }

                    // A header is added only when the group has left or right text and at least
                    // one element matched.
                    if (!StringUtils.isEmpty(group.leftText) || !StringUtils.isEmpty(group.rightText))
                    {
                        if (sortedElements.size() > 0)
                        {
                            View view = inflater.inflate(R.layout.template_news_group, container, false);
                            TextView leftView = (TextView)view.findViewById(R.id.lefttext);
                            leftView.setText(group.leftText);
                            TextView rightView = (TextView)view.findViewById(R.id.righttext);
                            rightView.setText(group.rightText);

                            container.addView(view);
                        }
                    }

                    // Sorts by the group's sort field; Collections.sort is stable, so elements the
                    // comparator treats as equal keep template order.
                    Collections.sort(sortedElements, new ElementComparator(group.entitySortField));

                    for (Iterator iterator2 = sortedElements.iterator(); iterator2.hasNext();)
                    {
                        TemplateElement element = (TemplateElement)iterator2.next();
                        TemplateComponent component = createComponent(element);

                        if (component != null)
                        {
                            View view = createView(inflater, iconHandler, component);

                            if (view != null)
                            {
                                container.addView(view);
                            }
                        }
                    }
                }
            }

            // Handled after the named groups, so uncategorised items come last and are not sorted.
            Group defaultGroup = template.getDefaultGroup();

            if (defaultGroup != null)
            {
                List sortedElements = new ArrayList();

                for (Iterator iterator = elements.iterator(); iterator.hasNext();)
                {
                    TemplateElement element = (TemplateElement)iterator.next();

                    if (StringUtils.isEmpty(element.getAttribute("category")))
                    {
                        sortedElements.add(element);
                    }
                }

                if (!StringUtils.isEmpty(defaultGroup.leftText) || !StringUtils.isEmpty(defaultGroup.rightText))
                {
                    if (sortedElements.size() > 0)
                    {
                        View view = inflater.inflate(R.layout.template_news_group, container, false);
                        TextView leftView = (TextView)view.findViewById(R.id.lefttext);
                        leftView.setText(defaultGroup.leftText);
                        TextView rightView = (TextView)view.findViewById(R.id.righttext);
                        rightView.setText(defaultGroup.rightText);

                        container.addView(view);
                    }
                }

                for (Iterator iterator = sortedElements.iterator(); iterator.hasNext();)
                {
                    TemplateElement element = (TemplateElement)iterator.next();
                    TemplateComponent component = createComponent(element);

                    if (component != null)
                    {
                        View view = createView(inflater, iconHandler, component);

                        if (view != null)
                        {
                            container.addView(view);
                        }
                    }
                }
            }

            // The fallback runs only when there are no groups and no default group, and then shows
            // every element, categorised or not, in template order.
            if ((groups == null || groups.size() == 0) && defaultGroup == null)
            {
                for (Iterator iterator = elements.iterator(); iterator.hasNext();)
                {
                    TemplateElement element = (TemplateElement)iterator.next();
                    TemplateComponent component = createComponent(element);

                    if (component != null)
                    {
                        View view = createView(inflater, iconHandler, component);

                        if (view != null)
                        {
                            container.addView(view);
                        }
                    }
                }
            }
        }
    }
}
