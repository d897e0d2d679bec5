package app.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * List row with an icon plus left and right texts, all resolved from the element's attributes. The
 * row is enabled only when it has a UI id.
 */
public final class ListItemIconText extends ConversationItem {
    private final String uiid;
    private final String options;
    private final Template.TemplateElement element;

    public ListItemIconText(DataRecord actionData, String uiid, String options, Template.TemplateElement element) {
        super(actionData);

        this.uiid = uiid;
        this.options = options;
        this.element = element;
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent, View convertView) {
        final ListItemIconTextHolder holder;
        final View view;
        // fetch or create new views
        if (convertView == null || !(convertView.getTag() instanceof ListItemIconTextHolder)) {
            // inflate a new view layout and pull out reference to container
            view = inflater.inflate(R.layout.template_listitem2i, parent, false);
            // holder pattern to cache our findViewById's
            holder = new ListItemIconTextHolder(view.findViewById(R.id.listitem),
                    (ImageView) view.findViewById(R.id.icon),
                    (TextView) view.findViewById(R.id.left),
                    (TextView) view.findViewById(R.id.right));

            // attach findViewById results to root view
            view.setTag(holder);
        } else {
            // Only reached when the recycled view's tag is our holder. Any other view is inflated
            // fresh.
            view = convertView;
            holder = (ListItemIconTextHolder) view.getTag();
        }
        // Set on every call because applyBackground reads style.backgroundResId, so createView
        // must run first.
        style = ItemStyle.LISTITEM_SELECTOR;

        // update text and image only if we actually have an object to do it from
        if (element != null) {
            // The icon id is resolved through actionData just like the texts. With a null element,
            // a reused view keeps its old icon, texts and container tags.
            setIcon(holder.icon, actionData.resolve(element.getAttribute("iconid")));
            holder.leftText.setText(actionData.resolve(element.getAttribute("left")));
            holder.rightText.setText(actionData.resolve(element.getAttribute("right")));
            holder.container.setTag(R.string.UIID, uiid);
            holder.container.setTag(R.string.OPTIONS, options);
            holder.container.setTag(R.string.ID, actionData.id);
        }

        // Put the widget ID into all the corresponding views
        view.setTag(R.string.UIID, uiid);
        // Overwritten even when element is null, so stale ids never survive on the root.
        view.setTag(R.string.ID, actionData.id);

        // disable the entire item if there isn't a UI id
        view.setEnabled(!StringUtils.isEmpty(uiid));

        return view;
    }

    /**
     * The listitem view in template_listitem2i must be a RelativeLayout, or this cast throws.
     */
    @Override
    public final void applyBackground(View view) {
        ((RelativeLayout) view.findViewById(R.id.listitem)).setBackgroundResource(style.backgroundResId);
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }
}
