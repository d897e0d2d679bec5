package fnb.cache;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.Setting;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.util.ListPositionState;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The server's templates by uiid and parent (the parent of their parentdata), the tabs the latest
 * template with tab elements lists, the server's settings (kept on the device) and the screens'
 * list positions. Each template gets an id that screens pass around.
 */
public class TemplateCache {

    /**
     * The settings that give the contacts screen's signal levels: the latency (ms) at or under which
     * a call line has 1 to 5 bars.
     */
    public static final String[] SIGNAL_KEYS = {"voip.signal.level.1", "voip.signal.level.2",
            "voip.signal.level.3", "voip.signal.level.4", "voip.signal.level.5"};

    private final FNBZone zone;
    private final Map<String, Template> templates = new LinkedHashMap<String, Template>();
    private final Map<Template, Long> ids = new IdentityHashMap<Template, Long>();
    private final Map<Long, Template> byId = new HashMap<Long, Template>();
    private final List<Template.TemplateElement> tabs = new ArrayList<Template.TemplateElement>();
    private String currentTab;
    private boolean tabsOn;
    private final Map<String, String> properties = new HashMap<String, String>();
    private final Map<String, ListPositionState> positions = new HashMap<String, ListPositionState>();

    public TemplateCache(FNBZone zone) {
        this.zone = zone;
    }

    private static String keyOf(String uiid, String parent) {
        return StringUtils.nullToEmpty(uiid) + "\n" + StringUtils.nullToEmpty(parent);
    }

    /**
     * Keeps the template in place of the one for the same uiid and parent. Its tab elements, if
     * any, become the tabs (UIM_TABS); the tab that opens it becomes the current one.
     */
    public Event processTemplate(Template template) {
        String parent = template.getParentData() == null ? "" : template.getParentData().parent;
        boolean tabsChanged;
        synchronized (this) {
            templates.put(keyOf(template.id, parent), template);
            getTemplateId(template);
            Template.TemplateElement[] newTabs = template.getElements("tab");
            tabsChanged = newTabs.length > 0;
            if (tabsChanged) {
                tabs.clear();
                tabs.addAll(Arrays.asList(newTabs));
            }
            for (Template.TemplateElement tab : tabs) {
                if (template.id.equals(tab.getAttribute("uiid"))) {
                    currentTab = tab.getAttribute("id");
                }
            }
        }
        if (tabsChanged) {
            zone.sendBroadcast(new Event(BroadcastActions.UIM_TABS));
        }
        return new Event(BroadcastActions.UIM_UPDATED).withExtra("uiid", template.id).withExtra("parent", parent);
    }

    /**
     * A connect number came or went: the screens show the templates again.
     */
    public Event handleAction(BaseEntity action) {
        return new Event(BroadcastActions.UIM_UPDATED);
    }

    /**
     * Keeps a server setting, on the device too, and its value under its name in the preferences
     * clientsettings that the screens read.
     */
    public Event processAction(BaseEntity action) {
        if (action instanceof Setting) {
            Setting setting = (Setting) action;
            new CacheStore(zone).save(CacheType.SETTINGS, setting.name, setting);
            zone.getSharedPreferences("clientsettings", Context.MODE_PRIVATE).edit().putString(setting.name, setting.value).apply();
            synchronized (this) {
                properties.put(setting.name, setting.value);
            }
        }
        return null;
    }

    public void load() {
        for (XmlTag tag : new CacheStore(zone).load(CacheType.SETTINGS)) {
            Setting setting = Setting.fromAttributes(tag.getAttributes());
            synchronized (this) {
                properties.put(setting.name, setting.value);
            }
        }
    }

    public synchronized void close() {
        templates.clear();
        tabs.clear();
        currentTab = null;
        properties.clear();
    }

    /**
     * The value of the server's setting with the name, or null.
     */
    public synchronized String getProperty(String name) {
        return properties.get(name);
    }

    public synchronized long getTemplateId(Template template) {
        Long id = ids.get(template);
        if (id == null) {
            id = Long.valueOf(ids.size() + 1);
            ids.put(template, id);
            byId.put(id, template);
        }
        return id;
    }

    public synchronized Template getTemplateById(Long id) {
        return byId.get(id);
    }

    public synchronized Template getTemplate(String uiid, String parent) {
        return templates.get(keyOf(uiid, parent));
    }

    public synchronized boolean hasUi(String uiid) {
        String prefix = keyOf(uiid, "");
        for (String key : templates.keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<Template.TemplateElement> getTabs() {
        return new ArrayList<Template.TemplateElement>(tabs);
    }

    public synchronized String getCurrentTab() {
        return currentTab;
    }

    public synchronized void setTabsOn(boolean tabsOn) {
        this.tabsOn = tabsOn;
    }

    public synchronized ListPositionState getListPosition(String id) {
        ListPositionState state = positions.get(id);
        if (state == null) {
            state = new ListPositionState();
            positions.put(id, state);
        }
        return state;
    }

    public void setPosition(String id, Point position) {
        getListPosition(id).save(position.x, position.y);
    }

    /**
     * Sends a request for a parent with its forms.
     */
    public void sendRequest(String tag, String parent, String method, Form... forms) {
        zone.sendBroadcast(new Action(ActionNames.CM_REQUEST).withExtra("request", method).putExtra("signed", false)
                .putExtra("parent", new Parent(parent)).putExtra("tag", tag).putExtra("form", forms));
    }
}
