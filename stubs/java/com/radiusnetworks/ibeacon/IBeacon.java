// Stand-in for the Radius Networks Android iBeacon Library's IBeacon: a beacon that a run says the
// phone sees, with its distance in metres.
package com.radiusnetworks.ibeacon;

public class IBeacon {

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final double accuracy;

    IBeacon(String proximityUuid, int major, int minor, double accuracy) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.accuracy = accuracy;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /** The distance in metres. */
    public double getAccuracy() {
        return accuracy;
    }
}
