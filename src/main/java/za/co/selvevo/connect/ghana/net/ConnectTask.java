/*
 * Holds every argument of one connect request so CM.connect can run on whichever thread executes
 * this Runnable. The constructor stores the values as given, without checks, and run hands them
 * back in one call that occupies that thread until connect returns.
 */
package za.co.selvevo.connect.ghana.net;

import za.co.selvevo.connect.ghana.entity.WatchData;
import za.co.selvevo.connect.ghana.entity.WatchDevice;

/**
 * Connects CM to its server on a thread of its own; that thread then reads the session.
 */
final class ConnectTask implements Runnable {

    private final CM cm;
    private final String host;
    private final int port;
    private final boolean watchRequested;
    private final WatchDevice device;
    private final WatchData data;
    private final String type;
    private final String uiId;
    private final String parentId;
    private final String event;
    private final int command;
    private final String uuid;
    private final String major;
    private final String minor;
    private final String tokenKey;
    private final String replenishRequest;

    /**
     * Nulls and empty strings pass through untouched; CM.connect decides what they mean.
     */
    ConnectTask(CM cm, String host, int port, boolean watchRequested, WatchDevice device, WatchData data,
            String type, String uiId, String parentId, String event, int command, String uuid, String major,
            String minor, String tokenKey, String replenishRequest) {
        this.cm = cm;
        this.host = host;
        this.port = port;
        this.watchRequested = watchRequested;
        this.device = device;
        this.data = data;
        this.type = type;
        this.uiId = uiId;
        this.parentId = parentId;
        this.event = event;
        this.command = command;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.tokenKey = tokenKey;
        this.replenishRequest = replenishRequest;
    }

    @Override
    public void run() {
        // The order must follow CM.connect's parameters: most are Strings, so swapping two of them
        // still compiles yet passes the wrong values.
        cm.connect(host, port, watchRequested, device, data, type, uiId, parentId, event, command, uuid, major,
                minor, tokenKey, replenishRequest);
    }
}
