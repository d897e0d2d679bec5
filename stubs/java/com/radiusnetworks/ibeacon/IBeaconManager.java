// Stand-in for the Radius Networks Android iBeacon Library's IBeaconManager: the Bluetooth radio,
// the library's scanning service and the beacons are not here. It keeps the regions its bound
// consumers monitor and range; a run hands it what the phone sees with sight(uuid, major, minor,
// distance) and lose(uuid, major, minor). While Bluetooth is on, a sighting enters each monitored
// region it matches and is ranged in each ranged region it matches; losing the last beacon of a
// monitored region exits it. With its last consumer gone the library stops and forgets all.
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IBeaconManager {

    private static final IBeaconManager instance = new IBeaconManager();

    private final Set<IBeaconConsumer> consumers = new HashSet<IBeaconConsumer>();
    private final Map<String, Region> monitored = new HashMap<String, Region>();
    private final Map<String, Region> ranged = new HashMap<String, Region>();
    private final Set<String> inside = new HashSet<String>();
    private final Map<String, IBeacon> seen = new LinkedHashMap<String, IBeacon>();
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;

    /** One manager per application; the context is not used before it is attached. */
    public static IBeaconManager getInstanceForApplication(Context context) {
        return instance;
    }

    public synchronized void bind(IBeaconConsumer consumer) {
        consumers.add(consumer);
        consumer.onIBeaconServiceConnect();
    }

    public synchronized void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            monitored.clear();
            ranged.clear();
            inside.clear();
            seen.clear();
        }
    }

    public synchronized boolean isBound(IBeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    /** Scan periods make no difference here. */
    public synchronized boolean setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
        return consumers.contains(consumer);
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public synchronized void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.put(region.getUniqueId(), region);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitored.remove(region.getUniqueId());
        inside.remove(region.getUniqueId());
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.put(region.getUniqueId(), region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        ranged.remove(region.getUniqueId());
    }

    /** The phone sees a beacon this far away, in metres; nothing is seen while Bluetooth is off. */
    public static void sight(String uuid, int major, int minor, double distance) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            instance.seen(new IBeacon(uuid, major, minor, distance));
        }
    }

    /** The phone no longer sees the beacon. */
    public static void lose(String uuid, int major, int minor) {
        instance.lost(uuid + ":" + major + ":" + minor);
    }

    private synchronized void seen(IBeacon iBeacon) {
        seen.put(iBeacon.getProximityUuid() + ":" + iBeacon.getMajor() + ":" + iBeacon.getMinor(), iBeacon);
        for (Region region : new ArrayList<Region>(monitored.values())) {
            if (region.matchesIBeacon(iBeacon) && inside.add(region.getUniqueId()) && monitorNotifier != null) {
                monitorNotifier.didEnterRegion(region);
            }
        }
        for (Region region : new ArrayList<Region>(ranged.values())) {
            List<IBeacon> inRegion = new ArrayList<IBeacon>();
            for (IBeacon beacon : seen.values()) {
                if (region.matchesIBeacon(beacon)) {
                    inRegion.add(beacon);
                }
            }
            if (!inRegion.isEmpty() && rangeNotifier != null) {
                rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }

    private synchronized void lost(String key) {
        seen.remove(key);
        for (Region region : new ArrayList<Region>(monitored.values())) {
            if (inside.contains(region.getUniqueId()) && !seesAny(region)) {
                inside.remove(region.getUniqueId());
                if (monitorNotifier != null) {
                    monitorNotifier.didExitRegion(region);
                }
            }
        }
    }

    private boolean seesAny(Region region) {
        for (IBeacon beacon : seen.values()) {
            if (region.matchesIBeacon(beacon)) {
                return true;
            }
        }
        return false;
    }
}
