/*
 * Keeps the server's geofences in the fence store's geofence cache, parsing each stored XML string
 * with Geofence.fromXmlString when the store reads it.
 */
package za.co.selvevo.connect.ghana.loc;

import android.content.Context;

import fnb.cache.CacheType;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.entity.Geofence;

/**
 * The geofences the server sent, as the fence handler registered them.
 */
public final class GeofenceStore extends FenceStore<Geofence> {

    public GeofenceStore(Context context) {
        super(context, CacheType.GEOFENCES);
    }

    @Override
    Geofence read(String xml) {
        return Geofence.fromXmlString(xml);
    }

    public List<Geofence> getGeofences() {
        // A fresh list, so callers may change it without altering what load returned.
        return new ArrayList<Geofence>(load().values());
    }
}
