/*
 * Gives typed access to the beacon ranges kept under BEACONRANGES, reading each stored XML back
 * through BeaconRange.fromXml. Every getter loads the whole set afresh, so getRange rereads all
 * ranges each time.
 */
package za.co.selvevo.connect.ghana.loc;

import android.content.Context;

import fnb.cache.CacheType;

import java.util.HashMap;

import za.co.selvevo.connect.ghana.entity.BeaconRange;

/**
 * The beacon ranges RangeService watches.
 */
public final class BeaconRangeStore extends FenceStore<BeaconRange> {

    BeaconRangeStore(Context context) {
        super(context, CacheType.BEACONRANGES);
    }

    @Override
    BeaconRange read(String xml) {
        return BeaconRange.fromXml(xml);
    }

    public HashMap<String, BeaconRange> getRanges() {
        return load();
    }

    public BeaconRange getRange(String id) {
        return load().get(id);
    }

    public void removeRange(String id) {
        remove(id);
    }
}
