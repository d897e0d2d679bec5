/*
 * Pairs each server response with the request it answers and hands its contents to FNBZone. onSent
 * must record a packet before its response is read; onReceived then parses the reply, takes that
 * record out, routes each recognised child to its FNBZone handler, sends the gathered events
 * together and lastly reports the request with the response's method, code and message.
 */
package za.co.selvevo.connect.ghana.net.packets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fnb.protocol.Request;
import fnb.protocol.Response;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.cache.elements.GenericElement;
import za.co.selvevo.connect.ghana.cache.elements.MoreData;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.ConnectNumber;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.IconRecord;
import za.co.selvevo.connect.ghana.entity.Setting;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.entity.WebTouchListener;
import za.co.selvevo.connect.ghana.util.EventDispatcher;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Reads what the server sends and hands each part to FNBZone. A response names the method and id
 * of the request it answers, and a code and message; its children are templates (ui), settings,
 * icons, accounts, the watchdog timeout, data records (inside data) and actions (inside actions).
 */
public class PacketListener {

    private final FNBZone app;
    /**
     * An entry lives from onSent until a response with the same id removes it; one never answered
     * stays here, and a reused id replaces the older entry.
     */
    private final Map<String, Request> sent = new ConcurrentHashMap<String, Request>();

    public PacketListener(FNBZone app) {
        this.app = app;
    }

    /**
     * Keeps the request until its response arrives.
     */
    public void onSent(Packet packet) {
        sent.put(packet.id, new Request(StringUtils.nullToEmpty(packet.requestTag), packet.getContent()));
    }

    public void onReceived(String message) {
        XmlTag root = XmlTag.parse(message);
        // Malformed XML or a root other than response is dropped before any handler runs, and its
        // request stays pending.
        if (root == null || !"response".equals(root.getName())) {
            return;
        }
        String method = StringUtils.nullToEmpty(root.getAttribute("method"));
        // A missing id looks up the empty key; an unknown or already answered id falls back to an
        // empty request so handleResponse still runs.
        Request request = sent.remove(StringUtils.nullToEmpty(root.getAttribute("id")));
        if (request == null) {
            request = new Request("", "");
        }
        EventDispatcher events = new EventDispatcher();
        // Children with other names are skipped along with everything inside them.
        for (XmlTag part : root.getChildren()) {
            String name = part.getName();
            if ("ui".equals(name)) {
                Template template = Template.fromXml(part.toXml());
                if (template != null) {
                    events.add(app.onTemplate(template));
                }
            } else if ("setting".equals(name)) {
                events.add(app.processAction(Setting.fromAttributes(part.getAttributes())));
            } else if ("icon".equals(name)) {
                events.add(app.handleIconItem(new IconRecord(part.getAttributes())));
            } else if ("account".equals(name)) {
                events.add(app.handleAccount(new WebTouchListener(part.getAttributes())));
            } else if ("watchdog".equals(name)) {
                // The timeout goes on as the raw attribute text, null when absent, and yields no
                // event.
                app.setWatchdogTimeout(part.getAttribute("timeout"));
            } else if ("data".equals(name)) {
                for (XmlTag record : part.getChildren()) {
                    events.add(app.handleDataItem(
                            new DataRecord(record.getName(), record.getAttributes(), System.currentTimeMillis())));
                }
            } else if ("actions".equals(name)) {
                for (XmlTag action : part.getChildren()) {
                    events.add(app.dispatchAction(toAction(action)));
                }
            }
        }
        // Events go out only after every child has been handled, and before the response itself is
        // reported.
        events.send(app);
        // A missing or non-numeric code becomes 0; the message may be null.
        app.handleResponse(request, new Response(method,
                StringUtils.parseIntOrDefault(root.getAttribute("code"), 0), root.getAttribute("message")));
    }

    /**
     * The entity each action is read as: connect numbers and more-data markers have their own.
     */
    private static BaseEntity toAction(XmlTag action) {
        if ("connect".equals(action.getName())) {
            return ConnectNumber.fromAttributes(action.getAttributes());
        }
        if ("moredata".equals(action.getName())) {
            return MoreData.fromAttributes(action.getAttributes(), action.getAttribute("type"),
                    action.getAttribute("parent"));
        }
        return GenericElement.fromAttributes(action.getName(), action.getAttributes());
    }
}
