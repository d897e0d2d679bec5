package za.co.selvevo.connect.ghana.loc;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;

/**
 * Hands RangeService the distance of each beacon seen in one of its ranges' regions.
 */
final class BeaconListener implements RangeNotifier {

    private final RangeService service;

    BeaconListener(RangeService service) {
        this.service = service;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
        for (IBeacon iBeacon : iBeacons) {
            service.onRangeChanged(region, iBeacon.getAccuracy());
        }
    }
}
