package fnb.cache;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fnb.protocol.Request;
import fnb.protocol.Response;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.cache.elements.MoreData;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The server's data records, by type in the order they came, kept on the device too. A record is
 * known by its type, id and parent; one without an id by all its values.
 */
public class DataCache {

    private final FNBZone zone;
    private final Map<String, Map<String, DataRecord>> records = new LinkedHashMap<String, Map<String, DataRecord>>();

    public DataCache(FNBZone zone) {
        this.zone = zone;
    }

    private static String keyOf(DataRecord record) {
        String id = record.getValue("id", "");
        return record.getType() + "/" + (id.length() > 0 ? id + "/" + record.getValue("parent", "") : XmlTag.toXml(record));
    }

    private static Event updated(String type) {
        return new Event(BroadcastActions.DM_UPDATED).withExtra("type", type);
    }

    /**
     * Keeps the record on the device and in memory.
     */
    public Event handleRecord(DataRecord record) {
        new CacheStore(zone).save(CacheType.DATA, keyOf(record), record);
        return processRecord(record);
    }

    /**
     * Keeps the record in memory, replacing the one it updates; the screens are told its type and
     * parent.
     */
    public synchronized Event processRecord(DataRecord record) {
        Map<String, DataRecord> ofType = records.get(record.getType());
        if (ofType == null) {
            ofType = new LinkedHashMap<String, DataRecord>();
            records.put(record.getType(), ofType);
        }
        ofType.put(keyOf(record), record);
        return updated(record.getType()).withExtra("parent", record.getValue("parent", ""));
    }

    /**
     * deleteparent drops the records with the action's id and those under it, deletechildren only
     * those under it; deleteicon drops the icon with the id; moredata tells the screens that more
     * records of a type and parent can be asked for with its key.
     */
    public Event handleAction(BaseEntity action) {
        String id = action.getAttribute("id", "");
        if ("deleteparent".equals(action.getType()) || "deletechildren".equals(action.getType())) {
            boolean withParent = "deleteparent".equals(action.getType());
            CacheStore store = new CacheStore(zone);
            synchronized (this) {
                for (Map<String, DataRecord> ofType : records.values()) {
                    for (Iterator<DataRecord> i = ofType.values().iterator(); i.hasNext(); ) {
                        DataRecord record = i.next();
                        if (id.equals(record.getValue("parent", "")) || (withParent && id.equals(record.getValue("id", "")))) {
                            store.remove(CacheType.DATA, keyOf(record));
                            i.remove();
                        }
                    }
                }
            }
            return updated("");
        }
        if ("deleteicon".equals(action.getType())) {
            return zone.getIconHandler().deleteIcon(id);
        }
        if (action instanceof MoreData) {
            MoreData more = (MoreData) action;
            return updated(more.type).withExtra("parent", more.parent).withExtra("key", more.key);
        }
        return null;
    }

    /**
     * Forgets the records in memory; the caller clears the device's store.
     */
    public synchronized Event reset() {
        records.clear();
        return updated("");
    }

    /**
     * Tells the screens that a request of theirs was answered.
     */
    public Event handleResponse(Request request, Response response) {
        return updated("").withExtra("request", response.getMethod()).withExtra("tag", request.tag);
    }

    public void load() {
        for (XmlTag tag : new CacheStore(zone).load(CacheType.DATA)) {
            processRecord(new DataRecord(tag.getName(), tag.getAttributes(), 0L));
        }
    }

    public synchronized void close() {
        records.clear();
    }

    /**
     * Asks the server for a ui's records of a type under a parent; they arrive as records, then
     * DM_UPDATED.
     */
    public void requestData(String type, String parent, String uiid) {
        zone.sendBroadcast(new Action(ActionNames.CM_REQUEST).withExtra("request", "fester.ui.get")
                .putExtra("signed", false).putExtra("key", new Key(uiid)).putExtra("parent", new Parent(parent))
                .putExtra("tag", type));
    }

    public synchronized List<DataRecord> getRecords(String type) {
        Map<String, DataRecord> ofType = records.get(type);
        return ofType == null ? new ArrayList<DataRecord>() : new ArrayList<DataRecord>(ofType.values());
    }

    /**
     * The record of a type with the given id, or null.
     */
    public DataRecord getRecord(String type, String id) {
        for (DataRecord record : getRecords(type)) {
            if (StringUtils.nullToEmpty(id).equals(record.getValue("id", ""))) {
                return record;
            }
        }
        return null;
    }

    /**
     * A text the screens show; null reads as "".
     */
    public String resolve(String text) {
        return StringUtils.nullToEmpty(text);
    }

    /**
     * The number to dial for a shown number: its separators dropped.
     */
    public String resolveNumber(String number) {
        return PhoneNumberUtils.stripSeparators(StringUtils.nullToEmpty(number));
    }

    /**
     * A number as it is shown; text that is no phone number stays as it is.
     */
    public String formatNumber(String number) {
        String formatted = PhoneNumberUtils.formatNumber(StringUtils.nullToEmpty(number));
        return formatted == null ? StringUtils.nullToEmpty(number) : formatted;
    }
}
