// Stand-in for the Radius Networks Android iBeacon Library's IBeaconConsumer: what binds to the
// stand-in IBeaconManager and hears when its beacon service is connected.
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {

    void onIBeaconServiceConnect();
}
