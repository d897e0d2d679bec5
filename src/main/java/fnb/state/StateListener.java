/*
 * Mirrors the "location." entries of a preferences file into this entity's fields, with the prefix
 * removed. The constructor reads them once and registers for changes, each change rereads every
 * entry, and stop unregisters. read and writeXml hold the same lock, so XML is not written while a
 * reread is running.
 */
package fnb.state;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.entity.BaseEntity;

/**
 * The device's last known location, as LocationChangedReceiver stores it under "location.*" in the
 * "cache" preferences. It follows those preferences until stopped.
 */
public class StateListener extends BaseEntity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final SharedPreferences preferences;

    StateListener(SharedPreferences preferences) {
        super("location");
        this.preferences = preferences;
        read();
        // The preferences hold listeners weakly, so this object must stay referenced to keep
        // receiving changes.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private synchronized void read() {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith("location.")) {
                // Values of any type are stored as strings; a key removed from the preferences is
                // not removed here, so its last value stays.
                fields.put(entry.getKey().substring("location.".length()), String.valueOf(entry.getValue()));
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        read();
    }

    @Override
    public synchronized void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
    }

    public void stop() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
}
