package za.co.selvevo.connect.ghana.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that keeps every value put under a key, in order.
 */
public final class MultiValueMap<K, V> {

    private final Map<K, List<V>> values = new HashMap<K, List<V>>();

    public synchronized void put(K key, V value) {
        List<V> list = values.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            values.put(key, list);
        }
        list.add(value);
    }

    /**
     * The values under the key (a copy), or null when there are none.
     */
    public synchronized List<V> getAll(K key) {
        List<V> list = values.get(key);
        return list == null ? null : new ArrayList<V>(list);
    }

    public synchronized void clear() {
        values.clear();
    }
}
