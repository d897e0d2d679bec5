/*
 * Adapts the beacon library's monitor callbacks to MonitorService, passing each region entry or
 * exit on with the matching GeofenceTransition, the same transition names used for geofence
 * triggers.
 */
package za.co.selvevo.connect.ghana.loc;

import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

/**
 * Hands MonitorService the entries and exits of its fences' regions.
 */
final class FenceStateNotifier implements MonitorNotifier {

    private final MonitorService service;

    FenceStateNotifier(MonitorService service) {
        this.service = service;
    }

    @Override
    public void didEnterRegion(Region region) {
        service.onFenceStateChanged(region, GeofenceTransition.ENTER);
    }

    @Override
    public void didExitRegion(Region region) {
        service.onFenceStateChanged(region, GeofenceTransition.EXIT);
    }
}
