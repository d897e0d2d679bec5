package app.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Condensed list row showing a single resolved "left" text. The row is enabled only when it has a
 * UI id.
 */
public final class ListItemText extends ConversationItem {
    private final String uiid;
    private final String options;
    private final Template.TemplateElement element;

    public ListItemText(DataRecord actionData, String uiid, String options, Template.TemplateElement element) {
        super(actionData);

        this.uiid = uiid;
        this.options = options;
        this.element = element;
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent, View convertView) {
        final ListItemTextHolder holder;
        final View view;
        // fetch or create new views
        if (convertView != null && convertView.getTag() instanceof ListItemTextHolder) {
            // Reuse the recycled view only when its tag is our holder. A view from another item
            // type gets a freshly inflated layout instead.
            view = convertView;
            holder = (ListItemTextHolder) view.getTag();
        } else {
            // inflate a new view layout and pull out reference to container
            view = inflater.inflate(R.layout.template_listitem1, parent, false);
            // holder pattern to cache our findViewById's
            holder = new ListItemTextHolder(
                    view.findViewById(R.id.listitem),
                    (TextView) view.findViewById(R.id.left));

            // attach findViewById results to root view
            view.setTag(holder);
        }
        // Set on every call because applyBackground reads style.backgroundResId, so createView
        // must run before applyBackground.
        style = ItemStyle.LIST_CONDENSED_ROW;

        // update text only if we actually have an object to do it from
        if (element != null) {
            // When element is null, a reused view keeps the previous row's text and container
            // tags.
            holder.leftText.setText(actionData.resolve(element.getAttribute("left")));
            holder.container.setTag(R.string.UIID, uiid);
            holder.container.setTag(R.string.OPTIONS, options);
            holder.container.setTag(R.string.ID, actionData.id);
        }

        // Put the widget ID into all the corresponding views
        view.setTag(R.string.UIID, uiid);
        // Set even when element is null, so the root never keeps the previous row's ids.
        view.setTag(R.string.ID, actionData.id);

        // disable the entire item if there isn't a UI id
        view.setEnabled(!StringUtils.isEmpty(uiid));

        return view;
    }

    /**
     * The listitem view in template_listitem1 must be a LinearLayout, or this cast throws.
     */
    @Override
    public final void applyBackground(View view) {
        ((LinearLayout) view.findViewById(R.id.listitem)).setBackgroundResource(style.backgroundResId);
    }

    /**
     * Always true, regardless of uiid. A missing uiid is handled by setEnabled in createView.
     */
    @Override
    public final boolean isSelectable() {
        return true;
    }
}
