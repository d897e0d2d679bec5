package za.co.selvevo.connect.ghana.loc;

import android.content.Context;

import fnb.cache.CacheStore;
import fnb.cache.CacheType;

import java.util.HashMap;

import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

/**
 * Fences of one kind kept on the device, each as its XML under its id, so that they outlast the
 * process and StartReceiver finds them after a boot. Each read loads them afresh.
 */
abstract class FenceStore<T extends BaseEntity> {

    private final CacheStore store;
    private final CacheType type;

    FenceStore(Context context, CacheType type) {
        this.store = new CacheStore(context);
        this.type = type;
    }

    /** The fence its own XML writes, or null when that XML lacks one of its attributes. */
    abstract T read(String xml);

    final HashMap<String, T> load() {
        HashMap<String, T> fences = new HashMap<String, T>();
        for (XmlTag tag : store.load(type)) {
            T fence = read(tag.toXml());
            if (fence != null) {
                fences.put(tag.getAttribute("id"), fence);
            }
        }
        return fences;
    }

    final void save(String id, T fence) {
        store.save(type, id, fence);
    }

    final void remove(String id) {
        store.remove(type, id);
    }

    final void clear() {
        store.clear(type);
    }
}
