// Stand-in for the Radius Networks Android iBeacon Library's MonitorNotifier: hears the stand-in
// IBeaconManager's region entries and exits.
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {

    void didEnterRegion(Region region);

    void didExitRegion(Region region);
}
