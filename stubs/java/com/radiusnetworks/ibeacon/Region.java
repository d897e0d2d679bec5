// Stand-in for the Radius Networks Android iBeacon Library's Region: beacons of one proximity UUID,
// and of one major and minor where they are given.
package com.radiusnetworks.ibeacon;

public class Region {

    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean matchesIBeacon(IBeacon iBeacon) {
        return proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid())
                && (major == null || major == iBeacon.getMajor())
                && (minor == null || minor == iBeacon.getMinor());
    }
}
