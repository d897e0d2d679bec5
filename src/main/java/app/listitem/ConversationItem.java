/*
 * Wraps one DataRecord as a list row that subclasses render. ContactsAdapter's getView calls
 * createView to inflate or reuse a row view, then applyBackground on that view, which in
 * ContactItem sets the background from the style field. getId exposes the record's id. setIcon
 * asks the application's icon handler for a bitmap and uses a bundled drawable when it returns
 * null. The nested holders group a row's child views.
 */
package app.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;

/**
 * One row of a list: a data record shown in a row layout. The row picks its style as it creates
 * its view; the style gives the row's background.
 */
public abstract class ConversationItem {
    protected final DataRecord actionData;
    /**
     * Defaults to LISTITEM_SELECTOR. A subclass may change it, and applyBackground reads it each
     * time it runs, so a change takes effect on the next call.
     */
    protected ItemStyle style = ItemStyle.LISTITEM_SELECTOR;

    public ConversationItem(DataRecord actionData) {
        this.actionData = actionData;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup parent, View convertView);

    public abstract void applyBackground(View view);

    public abstract boolean isSelectable();

    public String getId() {
        return actionData.id;
    }

    /**
     * The icon from the icon cache; the default icon until it arrives.
     */
    protected final void setIcon(ImageView icon, String iconId) {
        final Context context = icon.getContext();
        // The view's application context must be an FNBZone; any other application class makes
        // this cast throw ClassCastException.
        final Bitmap bitmap = ((FNBZone) context.getApplicationContext()).getIconHandler().getBitmap(iconId, context);
        if (bitmap == null) {
            icon.setImageResource(R.drawable.list_default_icon);
        } else {
            icon.setImageBitmap(bitmap);
        }
    }

    public enum ItemStyle {
        LISTITEM_SELECTOR(R.drawable.listitem_selector),
        LIST_CONDENSED_ROW(R.drawable.list_condensed_row);

        /**
         * The drawable ID that ContactItem.applyBackground passes to setBackgroundResource.
         */
        public final int backgroundResId;

        ItemStyle(int backgroundResId) {
            this.backgroundResId = backgroundResId;
        }
    }

    static final class ListItemIconTextHolder {
        final View container;
        final ImageView icon;
        final TextView leftText;
        final TextView rightText;

        ListItemIconTextHolder(View container, ImageView icon, TextView leftText, TextView rightText) {
            this.container = container;
            this.icon = icon;
            this.leftText = leftText;
            this.rightText = rightText;
        }
    }

    static final class ListItemTextHolder {
        final View container;
        final TextView leftText;

        ListItemTextHolder(View container, TextView leftText) {
            this.container = container;
            this.leftText = leftText;
        }
    }
}
