package fnb.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.IconRecord;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * The server's icons, kept on the device, and an in-memory, least-recently-used cache of their
 * decoded bitmaps, bounded by the total byte size of the cached bitmaps.
 */
public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();
    public final LinkedHashMap<String, Bitmap> map;
    private int size;
    private int hits;
    private int misses;
    private static ImageCache current;
    private final FNBZone zone;
    private final Map<String, IconRecord> icons = new ConcurrentHashMap<String, IconRecord>();
    
    public ImageCache(FNBZone zone) {
        this.zone = zone;
        current = this;
        // Access order is on, so iteration begins at the least recently used entry. trimToSize
        // relies on this to evict from the front.
        map = new LinkedHashMap<String,Bitmap>(0, 0.75f, true);
    }
    
    /**
     * Uses 5 MiB when the context is null or the resource lookup throws. toString passes null, so
     * it always reports the default.
     */
    private static int getCacheSize(Context context) {
        int size = 5*1024*1024;// 5MiB
        try {
            if (context != null) {
                size = context.getResources().getInteger(R.integer.image_cache_size);
            }
        } catch (Throwable x) {
            // Ignore
        }
        return size;
    }
    
    /**
     * Evicts least recently used entries until the total size is at most
     * {@code maxSize}.
     * @param maxSize the maximum total size in bytes
     */
    private void trimToSize(int maxSize) {
        while (true) {
            String key;
            Bitmap value;
            synchronized (this) {
                // A negative size, or a nonzero size with an empty map, means the amounts added
                // and subtracted have drifted apart.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName()
                            + ".sizeOf() is reporting inconsistent results!");
                }

                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                // In access order, the first entry is the least recently used one.
                Map.Entry<String, Bitmap> toEvict = map.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                map.remove(key);
                size -= safeSizeOf(value);
            }
            
            // The callback runs outside the lock, so subclass code never runs while holding the
            // cache monitor.
            entryRemoved(value);
        }
    }
    
    /**
     * Returns the size of a bitmap in bytes, never negative.
     * 
     * @param bitmap
     *            The bitmap to measure.
     * @return The bitmap size.
     */
    private static int safeSizeOf(Bitmap bitmap) {
        return Math.max(0, bitmapSize(bitmap));
    }
    
    private static int bitmapSize(Bitmap bitmap) {
        try {
            // Counts 4 bytes per pixel. For example, a 100x50 bitmap counts as 20000 bytes. A
            // failure while measuring counts as 0.
            return bitmap != null ? bitmap.getWidth()*4*bitmap.getHeight() : 0;
        } catch (Throwable t) {
        }
        return 0;
    }
    
    /**
     * Remove a entry from the cache.
     * 
     * @param key
     *            The entry to remove.
     * @return The previous value.
     * @throws java.lang.NullPointerException
     *             if the key is null.
     */
    public final Bitmap remove(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        Bitmap previous;
        synchronized (this) {
            previous = map.remove(key);
            if (previous != null) {
                size -= safeSizeOf(previous);
            }
        }
        
        if (previous != null) {
            entryRemoved(previous);
        }
        
        return previous;
    }
    
    /**
     * Called when a bitmap has been removed from the cache.
     *
     * @param bitmap the bitmap that was removed
     */
    public void entryRemoved(Bitmap bitmap) {
        // nothing else holds it for the cache; the collector frees it
    }

    /**
     * Returns the value for {@code key} if it exists in the cache or can be
     * created by {@code #create}. If a value was returned, it is moved to the
     * head of the queue. This returns null if a value is not cached and cannot
     * be created.
     */
    public final Bitmap get(String key, Context context, String cacheName) {
        Bitmap mapValue, createdValue;
        // Blank or whitespace-only keys return null and count as neither a hit nor a miss.
        if (key == null || key.matches("\\s*")) {
            // Ignore request for empty key
            return null;
        }

        synchronized (this) {
            mapValue = map.get(key);
            if (mapValue != null) {
                hits++;
                return mapValue;
            }
            misses++;
        }

        // create runs without the lock. Another thread may cache the same key meanwhile, and that
        // case is handled below.
        createdValue = create(key, cacheName);
        if (createdValue == null) {
            return null;
        }

        synchronized (this) {
            mapValue = map.put(key, createdValue);

            // If another thread won the race, its value is kept and the newly created bitmap is
            // handed to entryRemoved.
            if (mapValue != null) {
                // There was a conflict so undo that last put
                map.put(key, mapValue);
            } else {
                size += safeSizeOf(createdValue);
            }
        }

        if (mapValue != null) {
            entryRemoved(createdValue);
            return mapValue;
        } else {
            trimToSize(getCacheSize(context));
            return createdValue;
        }
    }
    
    /**
     * Decodes the icon with the key from its record, or returns null.
     */
    public Bitmap create(String key, String cacheName) {
        IconRecord icon = icons.get(key);
        if (icon == null) {
            return null;
        }
        byte[] data = Base64.decode(icon.data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public Bitmap getBitmap(String id, Context context) {
        return get(id, context, CacheType.ICONS.name());
    }

    /**
     * Keeps the icon on the device; its old bitmap is dropped.
     */
    public Event handleIcon(IconRecord icon) {
        new CacheStore(zone).save(CacheType.ICONS, icon.id, icon);
        icons.put(icon.id, icon);
        reload(icon.id);
        return new Event(BroadcastActions.IMAGES_UPDATED).withExtra("id", icon.id);
    }

    public Event deleteIcon(String id) {
        new CacheStore(zone).remove(CacheType.ICONS, id);
        icons.remove(id);
        reload(id);
        return new Event(BroadcastActions.IMAGES_UPDATED).withExtra("id", id);
    }

    /**
     * Drops the icon's bitmap, so the next use decodes it again.
     */
    public void reload(String id) {
        if (id != null) {
            remove(id);
        }
    }

    public void load() {
        for (XmlTag tag : new CacheStore(zone).load(CacheType.ICONS)) {
            IconRecord icon = new IconRecord(tag.getAttributes());
            icons.put(icon.id, icon);
        }
    }

    public void close() {
        icons.clear();
    }

    /**
     * Drops every decoded bitmap.
     */
    public static void clearAll() {
        ImageCache cache = current;
        if (cache != null) {
            cache.trimToSize(-1);
        }
    }

    /**
     * A screen that goes lets its bitmaps go too.
     */
    public static void release(Context context) {
        clearAll();
    }
    
    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     * 
     * @return the previous value mapped by {@code key}.
     */
    public final Bitmap put(String key, Bitmap value, Context context) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        Bitmap previous;
        synchronized (this) {
            // On replacement, the new size is added and the old one subtracted, so the total
            // changes by their difference.
            size += safeSizeOf(value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= safeSizeOf(previous);
            }
        }

        if (previous != null) {
            entryRemoved(previous);
        }
        
        trimToSize(getCacheSize(context));

        return previous;
    }

    @Override
    public final synchronized String toString() {
        int accesses = hits + misses;
        // Integer division truncates. For example, 2 hits out of 3 accesses reports 66%.
        int hitPercent = accesses != 0 ? (100 * hits / accesses) : 0;
        return String.format("ImageCache [maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                getCacheSize(null), hits, misses, hitPercent);
    }
}
