// Stand-in for the Radius Networks Android iBeacon Library's RangeNotifier: hears the beacons the
// stand-in IBeaconManager sees in a ranged region.
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
