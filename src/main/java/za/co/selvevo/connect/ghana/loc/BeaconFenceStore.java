/*
 * Gives typed access to the beacon fences kept under BEACONFENCES, reading each stored XML back
 * through BeaconFence.fromXml. Every getter loads the whole set afresh, so getFence rereads all
 * fences each time.
 */
package za.co.selvevo.connect.ghana.loc;

import android.content.Context;

import fnb.cache.CacheType;

import java.util.HashMap;

import za.co.selvevo.connect.ghana.entity.BeaconFence;

/**
 * The beacon fences MonitorService watches.
 */
public final class BeaconFenceStore extends FenceStore<BeaconFence> {

    BeaconFenceStore(Context context) {
        super(context, CacheType.BEACONFENCES);
    }

    @Override
    BeaconFence read(String xml) {
        return BeaconFence.fromXml(xml);
    }

    public HashMap<String, BeaconFence> getFences() {
        return load();
    }

    public BeaconFence getFence(String id) {
        return load().get(id);
    }

    public void removeFence(String id) {
        remove(id);
    }
}
