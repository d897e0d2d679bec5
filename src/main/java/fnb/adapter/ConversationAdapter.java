package fnb.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

import app.listitem.ConversationItem;
import app.listitem.ListItemIconText;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.cache.elements.MoreData;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The rows of a list template: the records of its data reference (their type, under its parent,
 * matching its selector) from the data cache, each shown through the data element (its left,
 * right and iconid name the record's fields) and opening the template's default action. A
 * reference that names a request asks for its records when the list resumes, until the request is
 * answered. While resumed, the adapter hears the answer (loaded) or error (failed) of its request
 * and the server's moredata for its type and parent (more can be loaded). The search text keeps the
 * rows whose texts hold it; the checked records give their forms.
 */
public class ConversationAdapter extends BaseAdapter {

    protected final Activity activity;
    protected final Template template;
    protected final DataReference reference;
    protected final String type;
    private final String parent;
    private final String request;
    private final List<DataRecord> records = new ArrayList<DataRecord>();
    private final List<DataRecord> shown = new ArrayList<DataRecord>();
    private final List<ConversationItem> items = new ArrayList<ConversationItem>();
    private final BroadcastReceiver receiver = new RequestReceiver();
    private FormSource formSource;
    private String searchText = "";
    private MoreData more;
    private boolean loaded;
    private boolean failed;
    private boolean listening;

    public ConversationAdapter(Activity activity, Template template) {
        this.activity = activity;
        this.template = template;
        this.reference = template.getData();
        this.type = reference == null ? "" : reference.recordType;
        this.parent = reference == null ? "" : StringUtils.nullToEmpty(reference.parent);
        this.request = reference == null ? "" : reference.requestType;
        this.loaded = StringUtils.isEmpty(request);
        records.addAll(loadRecords());
        show();
    }

    /**
     * The records the rows show.
     */
    protected List<DataRecord> loadRecords() {
        final List<DataRecord> found = new ArrayList<DataRecord>();
        for (DataRecord record : ((FNBZone) activity.getApplication()).getDataHandler().getRecords(type)) {
            if (parent.equals(record.getValue("parent", ""))
                    && (StringUtils.isEmpty(reference.selector) || StringUtils.nullToEmpty(reference.criterion).equals(record.getValue(reference.selector, "")))) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * The row that shows the record.
     */
    protected ConversationItem createItem(DataRecord record) {
        return new ListItemIconText(record, template.getDefaultAction(), template.getOptionsAction(), reference);
    }

    private boolean matches(DataRecord record) {
        final String search = searchText.toLowerCase(Locale.ROOT);
        return search.isEmpty() || record.resolve(reference.getAttribute("left")).toLowerCase(Locale.ROOT).contains(search)
                || record.resolve(reference.getAttribute("right")).toLowerCase(Locale.ROOT).contains(search);
    }

    private void show() {
        shown.clear();
        items.clear();
        for (DataRecord record : records) {
            if (matches(record)) {
                shown.add(record);
                items.add(createItem(record));
            }
        }
        if (formSource != null) {
            formSource.updateListMargin(this);
        }
        notifyDataSetChanged();
    }

    public void setFormSource(FormSource formSource) {
        this.formSource = formSource;
    }

    public boolean hidesTopMargin() {
        return false;
    }

    /**
     * Records of these types arrived: the rows are read again if one is the list's type; an event
     * for no type (records deleted, a request answered) counts too.
     */
    public void applyFilters(String[] types) {
        if (Arrays.asList(types).contains(type) || Arrays.asList(types).contains("")) {
            records.clear();
            records.addAll(loadRecords());
            show();
        }
    }

    /**
     * The rows are made again, as when an icon they show arrived.
     */
    public void refresh() {
        show();
    }

    public void setSearchText(String searchText) {
        this.searchText = StringUtils.nullToEmpty(searchText);
        show();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasFailed() {
        return failed;
    }

    public boolean hasNoData() {
        return items.isEmpty();
    }

    public boolean hasMore() {
        return more != null && more.hasKey;
    }

    /**
     * The moredata the server last sent for the list, which the request for the next page carries;
     * the list has no more to load until the server sends another.
     */
    public MoreData takeMoreData() {
        final MoreData next = more;
        more = null;
        notifyDataSetChanged();
        return next;
    }

    /**
     * A form (record id, "true") for each checked record.
     */
    public List<Form> getSelectedForms() {
        final List<Form> forms = new ArrayList<Form>();
        for (DataRecord record : records) {
            if ("true".equals(record.getValue("checked"))) {
                forms.add(new Form(record.getValue("id", ""), "true"));
            }
        }
        return forms;
    }

    /**
     * The row of the record with the id, or -1.
     */
    public int getPosition(String id) {
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getId() != null && items.get(position).getId().equals(id)) {
                return position;
            }
        }
        return -1;
    }

    public void resume() {
        if (!listening) {
            final Event.Filter filter = new Event.Filter(BroadcastActions.DM_UPDATED);
            filter.addAction(BroadcastActions.DM_ERROR.action);
            activity.registerReceiver(receiver, filter);
            listening = true;
        }
        if (!loaded) {
            ((FNBZone) activity.getApplication()).sendRequest(type, request, new Parent(parent));
        }
    }

    public void pause() {
        if (listening) {
            activity.unregisterReceiver(receiver);
            listening = false;
        }
    }

    public void release() {
        pause();
        records.clear();
        show();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ConversationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isSelectable();
    }

    /**
     * The row's view, whose chevron opens what the row opens, which names its record's parent, and
     * whose check box (shown for a record with a "checked" value) holds the record.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        final ConversationItem item = items.get(position);
        final DataRecord record = shown.get(position);
        final View view = item.createView(LayoutInflater.from(activity), parentView, convertView);
        item.applyBackground(view);
        view.setTag(R.string.PARENT, record.getValue("parent"));
        final View chevron = view.findViewById(R.id.chevron);
        if (chevron != null) {
            chevron.setTag(R.string.UIID, view.getTag(R.string.UIID));
            chevron.setTag(R.string.ID, view.getTag(R.string.ID));
        }
        final CheckBox check = (CheckBox) view.findViewById(R.id.check);
        if (check != null) {
            check.setTag(R.string.ENTITY, record);
            check.setVisibility(record.getValue("checked") == null ? View.GONE : View.VISIBLE);
            check.setChecked("true".equals(record.getValue("checked")));
        }
        return view;
    }

    /*
     * the answer to the list's request, its error, and the server's moredata for the list
     */
    private final class RequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.fromMessage(intent) == BroadcastActions.DM_ERROR) {
                failed = failed || (!request.isEmpty() && request.equals(intent.getStringExtra("request")));
            } else if (type.equals(intent.getStringExtra("tag"))) {
                loaded = true;
            } else if (type.equals(intent.getStringExtra("type")) && intent.hasExtra("key")
                    && parent.equals(intent.getStringExtra("parent"))) {
                final AttributesImpl attributes = new AttributesImpl();
                attributes.addAttribute("", "key", "key", "CDATA", intent.getStringExtra("key"));
                more = MoreData.fromAttributes(attributes, type, parent);
            }
            notifyDataSetChanged();
        }
    }
}
