/*
 * Saves entities on the device as XML text, one private SharedPreferences file per cache type.
 * save overwrites the entry under a key and remove drops one entry. clear empties a whole type,
 * and load parses every entry of a type back into an XmlTag. Each write goes through apply.
 */
package fnb.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

/**
 * The server data kept on the device: per cache type, each entity's XML under its key.
 */
public class CacheStore {

    private final Context context;

    public CacheStore(Context context) {
        this.context = context;
    }

    private SharedPreferences store(CacheType type) {
        // CacheType.GEOFENCES, for example, gives the file "cache.geofences".
        return context.getSharedPreferences("cache." + type.name().toLowerCase(), Context.MODE_PRIVATE);
    }

    public void save(CacheType type, String key, BaseEntity entity) {
        // apply changes the in-memory preferences at once and writes the disk in the background,
        // so a load in the same process already sees the entry.
        store(type).edit().putString(key, XmlTag.toXml(entity)).apply();
    }

    public void remove(CacheType type, String key) {
        store(type).edit().remove(key).apply();
    }

    /**
     * The kept entities, each parsed back into its element.
     */
    public List<XmlTag> load(CacheType type) {
        List<XmlTag> tags = new ArrayList<XmlTag>();
        // getAll gives no set order, so the loaded tags need not follow the order they were saved
        // in. The String cast holds because save stores only strings.
        for (Object xml : store(type).getAll().values()) {
            XmlTag tag = XmlTag.parse((String) xml);
            // An entry that XmlTag.parse returns null for is skipped.
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    public void clear(CacheType type) {
        store(type).edit().clear().apply();
    }
}
