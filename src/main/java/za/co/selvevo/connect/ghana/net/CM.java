/*
 * Runs as an Android started service that owns one server connection at a time and turns app
 * broadcasts into protocol packets sent over it. onCreate loads the host settings, builds the
 * packet factory and registers one receiver for the CM actions. onStartCommand either reuses the
 * live session or starts a ConnectTask on a new thread with the host, port and request extras. The
 * session callbacks compare their source with the session held in session, so a replaced session
 * cannot broadcast or stop the service. handleAction builds packets from intent extras and sends
 * them when a session is connected; otherwise some requests wait in pendingRequest until
 * sendPendingRequest runs.
 */
package za.co.selvevo.connect.ghana.net;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.cache.elements.MoreData;
import za.co.selvevo.connect.ghana.entity.AppInfo;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.ConnectNumber;
import za.co.selvevo.connect.ghana.entity.DeviceState;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.GenericEntity;
import za.co.selvevo.connect.ghana.entity.JailbreakInfo;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.NetworkInfo;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.PlatformInfo;
import za.co.selvevo.connect.ghana.entity.RequestElement;
import za.co.selvevo.connect.ghana.entity.WatchData;
import za.co.selvevo.connect.ghana.entity.WatchDevice;
import za.co.selvevo.connect.ghana.net.packets.ClientPacket;
import za.co.selvevo.connect.ghana.net.packets.ConnectionPacket;
import za.co.selvevo.connect.ghana.net.packets.Packet;
import za.co.selvevo.connect.ghana.net.packets.PacketListener;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.ThreadPools;
import fnb.cache.TemplateCache;
import fnb.config.ConnectionHandler;
import fnb.state.StateListener;
import fnb.state.StateStore;

/**
 * Extends Service and is never bound. Its working state lives in instance fields that onCreate and
 * onDestroy reset; the static strings and location listener are shared across instances.
 */
public class CM extends Service {

    /**
     * Finds a systemtime attribute in either quote style. Group 1 holds the value inside double
     * quotes and group 2 the value inside single quotes; the unused group is null. For systemtime
     * = 'x', find() gives group 2 as x.
     */
    static final Pattern systemTimePattern = Pattern.compile(
            "systemtime\\s*=\\s*\"(.*?)\"|systemtime\\s*=\\s*'(.*?)'");
    /**
     * Used with matches(), so a message counts as a ping only when the whole message is one
     * self-closed ping event, such as <event type='ping'/>. A ping inside a larger message takes
     * the normal route.
     */
    static final Pattern pingPattern = Pattern.compile(
            "<event\\s+type\\s*=\\s*(\"ping\"|'ping')\\s*/>");
    /**
     * Matches digits only across the whole string, so getLongSetting rejects signs, spaces and
     * decimal points.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");
    private static final String tag = CM.class.getSimpleName();
    /**
     * Six delay values in rising order, starting with zero.
     */
    static final long[] retryDelays = {
            0, 1000, 2500, 5000, 10000, 20000
    };
    /**
     * Static, so it outlives a single service instance. initComponents replaces it with a new
     * StateStore on every call, and the packet factory receives that same reference.
     */
    private static StateListener storedLocation;
    /**
     * Filled from resources in onCreate. Because it is static, it can be read without a service
     * instance.
     */
    static String cmHtml = "";
    /**
     * Text sent as the message of every code 999 CM_ERROR broadcast. It stays empty until onCreate
     * fills it from resources.
     */
    static String connectivityLostMessage = "";

    /**
     * Loaded in onCreate and reloaded in onStartCommand before each connect decision.
     * initComponents must run after a reload, because the packet factory receives this reference
     * when it is built.
     */
    ConnectionHandler hostConfig;
    /**
     * One receiver instance is registered for every CM action in onCreate, so the single
     * unregisterReceiver call in onDestroy removes all of its filters.
     */
    private BroadcastReceiver receiver = new ActionReceiver(this);
    /**
     * Rebuilt by each initComponents call; request, event, pong and logoff packets are all built
     * from it.
     */
    ConnectionPacket packetFactory;
    /**
     * Set false in onCreate and onDestroy. While it is false, a request that arrives with no
     * connected session gets a code 999 error instead of being kept in pendingRequest.
     */
    boolean hostReachable;
    /**
     * Holds a single request: a second request made while offline replaces the first, and
     * sendPendingRequest clears the slot after sending.
     */
    Packet pendingRequest;
    /**
     * Wall-clock milliseconds taken when the last ping was sent. onMessageReceived subtracts it
     * from the arrival time of a ping message.
     */
    double pingSentTime;
    /**
     * Cleared first in onDestroy, so messages that arrive during shutdown are no longer delivered
     * and no CM_RECEIVED is broadcast.
     */
    AtomicReference<PacketListener> packetListener = new AtomicReference<>();
    /**
     * The live session. Callbacks compare their source with it by identity, and connect swaps in
     * the new session before closing the old one.
     */
    AtomicReference<ConnectionSession> session = new AtomicReference<>();
    /**
     * A single worker thread made by ThreadPools.factory().
     */
    ExecutorService executor = Executors.newFixedThreadPool(1, ThreadPools.factory());
    /**
     * onPingDue acts only for the task held here, so a replaced or cancelled task that still fires
     * sends nothing.
     */
    AtomicReference<PingTask> pingTask = new AtomicReference<>();

    /**
     * Reads a template property and parses it only when it is all digits. "2500" gives 2500, while
     * null, "-1", " 5" or "1.5" give defaultValue. A digit string too large for a long makes
     * parseLong throw, and the catch then returns defaultValue as well.
     */
    private long getLongSetting(String key, long defaultValue) {
        try {
            String value = ((FNBZone) this.getApplicationContext()).getTemplateHandler().getProperty(key);

            if (value == null)
                return defaultValue;

            if (digitsPattern.matcher(value).matches())
                return Long.parseLong(value);
        } catch (Throwable ignored) {
        }

        return defaultValue;
    }

    /**
     * Releases the lock if one is given and swallows any exception from release, so callers can
     * pass null or an already released lock without handling errors.
     */
    static void releaseWifiLock(WifiManager.WifiLock lock) {
        if (lock != null) {
            try {
                lock.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sends a packet named type that carries only a parent entity holding parentId. With no
     * session, or a disconnected one, the request is dropped: it is not kept in pendingRequest and
     * the listener is not told.
     */
    private void sendParentRequest(String type, String parentId) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entityParent = new GenericEntity(
                "parent",
                new ParentIdValue(this, parentId));

        Packet packet = packetFactory.build(
                type,
                false,
                new BaseEntity[]{
                        entityParent});
        connection.send(packet, false);
    }

    /**
     * Builds an unsigned packet named type with two entities in this order: the geofence id under
     * the parent name, then the status under geofencetrigger. Nothing is sent or kept when no
     * connected session exists.
     */
    final void sendGeofenceTrigger(String type, String geofenceId, String status) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entityGeofence = new GenericEntity(
                "parent",
                new ParentIdValue(this, geofenceId));
        GenericEntity entityGeofenceExitEnter = new GenericEntity(
                "geofencetrigger",
                new GeofenceEventEntity(this, status));

        Packet packet = packetFactory.build(
                type,
                false,
                new BaseEntity[]{
                        entityGeofence, entityGeofenceExitEnter});
        connection.send(packet, false);
    }

    /**
     * Follows the same pattern as sendGeofenceTrigger: the parent entity comes first, then the
     * token key and replenish request as hcetokenreplenish attributes. Each value passes through
     * EntityMap, which runs it through StringUtils.nullToEmpty.
     */
    final void sendTokenReplenish(String type, String parentId, String tokenKey, String replenishRequest) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entityParent = new GenericEntity(
                "parent",
                new ParentIdValue(this, parentId));
        GenericEntity entityReplenish = new GenericEntity(
                "hcetokenreplenish",
                new TokenReplenishEntity(this, tokenKey, replenishRequest));

        Packet packet = packetFactory.build(
                type,
                false,
                new BaseEntity[]{
                        entityParent, entityReplenish});
        connection.send(packet, false);
    }

    /**
     * Carries the beacon id as the parent entity, and the event, uuid, major and minor as
     * beacontrigger attributes. The request is dropped silently when there is no connected
     * session.
     */
    final void sendBeaconTrigger(String type, String beaconId, String event, String uuid, String major, String minor) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entityBeacon = new GenericEntity(
                "parent",
                new ParentIdValue(this, beaconId));
        GenericEntity entityBeaconTrigger = new GenericEntity(
                "beacontrigger",
                new BeaconEventEntity(this, event, uuid, major, minor));

        Packet packet = packetFactory.build(
                type,
                false,
                new BaseEntity[]{
                        entityBeacon, entityBeaconTrigger});
        connection.send(packet, false);
    }

    /**
     * Creates a fresh session for this connection attempt and passes every request argument on to
     * ConnectionSession.connect.
     */
    void connect(String host, int port, boolean watchRequested, WatchDevice device, WatchData data,
            String type, String uiId, String parentId, String event, int command, String uuid,
            String major, String minor, String tokenKey, String replenishRequest) {
        // These asserts run only when Java assertions are enabled; otherwise a bad host or port
        // goes straight to the session.
        assert !StringUtils.isEmpty(host) : "Invalid GOMEZ host address";
        assert port > 0 && port < 65536 : "Invalid GOMEZ host port";
        ConnectionSession newSession = new ConnectionSession(this, packetFactory);
        // Swapping before closing means that, once close runs, the old session no longer equals
        // session.get(). Any callback it raises then fails the identity checks and cannot
        // broadcast or call stopSelf.
        ConnectionSession previous = session.getAndSet(newSession);
        if (previous != null) {
            previous.close();
        }
        newSession.connect(host, port, type, uiId, parentId, event, command, uuid, major, minor,
                watchRequested, device, data, tokenKey, replenishRequest);
    }

    /**
     * Broadcasts CM_CONNECTING only when the reporting session is the current one.
     */
    void onConnecting(ConnectionSession source) {
        if (source == session.get()) {
            sendBroadcast(new Event(BroadcastActions.CM_CONNECTING));
        }
    }

    /**
     * Ping messages are checked before the session, so a ping from any session yields a
     * PHONE_QUALITY broadcast. Example: a ping sent at 1000 whose reply arrives at 1180 gives a
     * latency of 180.
     */
    void onMessageReceived(ConnectionSession source, String message) {
        if (pingPattern.matcher(message).matches()) {
            // round trip time of the last ping, which FNBZone keeps as the link's signal level
            sendBroadcast(new Event(BroadcastActions.PHONE_QUALITY).putExtra("latency", (int) (System.currentTimeMillis() - pingSentTime)));
        } else if (source == session.get()) {
            // Other messages are passed on only from the current session and only while a listener
            // exists. CM_RECEIVED follows the listener call, so it is not broadcast after
            // onDestroy has cleared the listener.
            PacketListener listener = packetListener.get();
            if (listener != null) {
                listener.onReceived(message);
                sendBroadcast(new Event(BroadcastActions.CM_RECEIVED));
            }
        }
    }

    /**
     * A failure of the current session is broadcast with its message and html, then the service
     * stops itself; a failure of a replaced session is ignored.
     */
    void onConnectFailed(ConnectionSession source, String message, String html) {
        if (source == session.get()) {
            sendBroadcast(new Event(BroadcastActions.CM_FAILED).withExtra("message", message).withExtra("html", html));
            stopSelf();
        }
    }

    /**
     * The send time is recorded before sending, so the latency in onMessageReceived covers the
     * whole round trip. When no session is connected, sendPacket drops the ping but pingSentTime
     * is still updated.
     */
    void onPingDue(PingTask task) {
        if (task == pingTask.get()) {
            pingSentTime = System.currentTimeMillis();
            sendPacket(ConnectionPacket.buildPing());
        }
    }

    /**
     * Handles one CM action intent by reading its extras. Any exception, including one from a
     * missing or wrongly typed extra, is swallowed by the outer catch, so a bad intent ends the
     * action wherever it failed. Cases that notify the PacketListener call onSent before
     * connection.send.
     */
    void handleAction(Intent args) {
        try {
            // When fromMessage returns null, nothing is done.
            ActionNames action = ActionNames.fromMessage(args);
            if (action != null) {
                switch (action) {
                    // Closing and clearing the session here means onDestroy, which follows
                    // stopSelf, finds no session and sends no logoff packet. It still broadcasts
                    // CM_DISCONNECTED a second time.
                    case CM_CANCEL: {
                        ConnectionSession connection = session.get();
                        if (connection != null) {
                            connection.close();
                            session.set(null);
                        }
                        sendBroadcast(new Event(BroadcastActions.CM_DISCONNECTED));
                        stopSelf();
                        break;
                    }
                    // Has three outcomes: sent at once on a connected session, rejected with code
                    // 999 while hostReachable is false, or built and kept in pendingRequest for
                    // sendPendingRequest.
                    case CM_UIREQUEST: {
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            // A failure while building or sending is swallowed here and the case
                            // still ends with break, so the request is neither kept nor reported.
                            try {
                                String type = args.getStringExtra("request");
                                boolean signed = args.getBooleanExtra("signed", false);
                                RequestElement key = args.getParcelableExtra("key");
                                Packet packet = packetFactory.build(type, signed, new BaseEntity[]{key});
                                PacketListener listener = packetListener.get();
                                if (listener != null) {
                                    listener.onSent(packet);
                                }
                                connection.send(packet, false);
                            } catch (Throwable ignored) {
                            }
                            break;
                        }
                        if (!hostReachable) {
                            sendBroadcast(new Event(BroadcastActions.CM_ERROR).putExtra("code", 999)
                                            .putExtra("message", connectivityLostMessage));
                            break;
                        }
                        // kept until the connection is back
                        String type = args.getStringExtra("request");
                        boolean signed = args.getBooleanExtra("signed", false);
                        RequestElement key = args.getParcelableExtra("key");
                        pendingRequest = packetFactory.build(type, signed, new BaseEntity[]{key});
                        break;
                    }
                    // Works like CM_UIREQUEST but adds watch data, key, parent, more data and a
                    // tag. When forms are present, they are passed as an entity array that ends
                    // with moreData.
                    case CM_REQUEST: {
                        String type = args.getStringExtra("request");
                        boolean watchRequested = args.getBooleanExtra("watchrequest", false);
                        WatchDevice device = args.getParcelableExtra("watchdevice");
                        WatchData data = args.getParcelableExtra("watchdata");
                        boolean signed = args.getBooleanExtra("signed", false);
                        Key key = args.getParcelableExtra("key");
                        Parent parent = args.getParcelableExtra("parent");
                        MoreData moreData = args.getParcelableExtra("moredata");
                        String requestTag = args.getStringExtra("tag");
                        Parcelable[] forms = args.getParcelableArrayExtra("form");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            try {
                                Packet packet;
                                if (forms != null) {
                                    // the forms followed by the extra data
                                    BaseEntity[] entities = new BaseEntity[forms.length + 2];
                                    int index = 0;
                                    for (Parcelable form : forms) {
                                        entities[index] = (Form) form;
                                        index++;
                                    }
                                    entities[index] = moreData;
                                    packet = packetFactory.build(type, watchRequested, device, data, signed,
                                            requestTag, key, parent, entities);
                                } else {
                                    // Without forms, moreData alone is passed after parent.
                                    packet = packetFactory.build(type, watchRequested, device, data, signed,
                                            requestTag, key, parent, moreData);
                                }
                                PacketListener listener = packetListener.get();
                                if (listener != null) {
                                    listener.onSent(packet);
                                }
                                connection.send(packet, false);
                            } catch (Throwable ignored) {
                            }
                            break;
                        }
                        if (!hostReachable) {
                            sendBroadcast(new Event(BroadcastActions.CM_ERROR).putExtra("code", 999)
                                            .putExtra("message", connectivityLostMessage));
                            break;
                        }
                        // The offline path builds the same packet as the connected path but stores
                        // it instead of sending. An exception here, such as from a bad cast,
                        // reaches the outer catch and nothing is stored.
                        if (forms != null) {
                            BaseEntity[] entities = new BaseEntity[forms.length + 2];
                            int index = 0;
                            for (Parcelable form : forms) {
                                entities[index] = (Form) form;
                                index++;
                            }
                            entities[index] = moreData;
                            pendingRequest = packetFactory.build(type, watchRequested, device, data, signed,
                                    requestTag, key, parent, entities);
                            break;
                        }
                        pendingRequest = packetFactory.build(type, watchRequested, device, data, signed,
                                requestTag, key, parent, moreData);
                        break;
                    }
                    // Expects a form array. With no form extra, forms is null, forms.length
                    // throws, and the outer catch ends the action without sending or storing. No
                    // moreData is added, so two forms give a four-slot array with slots 2 and 3
                    // null.
                    case CM_SUBMIT: {
                        String type = args.getStringExtra("type");
                        boolean watchRequested = args.getBooleanExtra("watchrequest", false);
                        WatchDevice device = args.getParcelableExtra("watchdevice");
                        WatchData data = args.getParcelableExtra("watchdata");
                        boolean signed = args.getBooleanExtra("signed", false);
                        Key key = args.getParcelableExtra("key");
                        Parent parent = args.getParcelableExtra("parent");
                        Parcelable[] forms = args.getParcelableArrayExtra("form");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            BaseEntity[] entities = new BaseEntity[forms.length + 2];
                            int index = 0;
                            for (Parcelable form : forms) {
                                entities[index] = (Form) form;
                                index++;
                            }
                            Packet packet = packetFactory.build(type, watchRequested, device, data, signed, key,
                                    parent, entities);
                            PacketListener listener = packetListener.get();
                            if (listener != null) {
                                listener.onSent(packet);
                            }
                            connection.send(packet, false);
                            break;
                        }
                        if (!hostReachable) {
                            sendBroadcast(new Event(BroadcastActions.CM_ERROR).putExtra("code", 999)
                                            .putExtra("message", connectivityLostMessage));
                            break;
                        }
                        BaseEntity[] entities = new BaseEntity[forms.length + 2];
                        int index = 0;
                        for (Parcelable form : forms) {
                            entities[index] = (Form) form;
                            index++;
                        }
                        pendingRequest = packetFactory.build(type, watchRequested, device, data, signed, key,
                                parent, entities);
                        break;
                    }
                    // Sends the activation packet with number, password, host and port; the port
                    // extra defaults to 4569. It is never kept for later: without a connected
                    // session it always answers with code 999, whatever hostReachable holds.
                    case CM_ACTIVATE: {
                        String number = args.getStringExtra("number");
                        String password = args.getStringExtra("password");
                        String host = args.getStringExtra("host");
                        int port = args.getIntExtra("port", 4569);
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            Packet packet = packetFactory.build("fester.connect.activate",
                                    new BaseEntity[]{new ConnectNumber(number, password, host, port)});
                            PacketListener listener = packetListener.get();
                            if (listener != null) {
                                listener.onSent(packet);
                            }
                            connection.send(packet, false);
                            break;
                        }
                        sendBroadcast(new Event(BroadcastActions.CM_ERROR).putExtra("code", 999)
                                        .putExtra("message", connectivityLostMessage));
                        break;
                    }
                    // Background and foreground notices go through sendPacket, so they are dropped
                    // silently without a connected session and the listener never sees them.
                    case CM_BACKGROUND:
                        sendPacket(packetFactory.build("fester.ui.background", new BaseEntity[0]));
                        break;
                    case CM_FOREGROUND:
                        sendPacket(packetFactory.build("fester.ui.foreground", new BaseEntity[0]));
                        break;
                    case CM_EVENT: {
                        String type = args.getStringExtra("type");
                        String key = args.getStringExtra("key");
                        String value = args.getStringExtra("value");
                        // sendPacket returns early on null, so a null from buildEvent sends
                        // nothing.
                        sendPacket(packetFactory.buildEvent(type, key, value));
                        break;
                    }
                    case CM_PONG:
                        sendPacket(packetFactory.buildPong());
                        break;
                    // The push registration id travels as the id attribute of a push entity. It is
                    // sent only while connected and is not kept for later.
                    case CM_GCM_REGISTERED: {
                        String registrationId = args.getStringExtra("registrationId");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityPush = new GenericEntity("push",
                                    new PushRegistrationEntity(this, registrationId));
                            Packet packet = packetFactory.build("fester.push.register", false,
                                    new BaseEntity[]{entityPush});
                            PacketListener listener = packetListener.get();
                            if (listener != null) {
                                listener.onSent(packet);
                            }
                            connection.send(packet, false);
                        }
                        break;
                    }
                    // These cases delegate, with extras read in place, to helpers that drop the
                    // request when no session is connected.
                    case CM_PUSH_ACK:
                        sendPushAck(args.getStringExtra("type"), args.getStringExtra("parent"));
                        break;
                    case CM_GEOFENCE_TRIGGER:
                        sendGeofenceTrigger(args.getStringExtra("type"), args.getStringExtra("parent"), args.getStringExtra("event"));
                        break;
                    case CM_BEACON_TRIGGER:
                        sendBeaconTrigger(args.getStringExtra("type"), args.getStringExtra("parent"), args.getStringExtra("event"),
                                args.getStringExtra("uuid"), args.getStringExtra("major"), args.getStringExtra("minor"));
                        break;
                    // The jailbreak results are sent without notifying the PacketListener, unlike
                    // the request cases above.
                    case CM_JAILBREAK: {
                        JailbreakInfo info = args.getParcelableExtra("jailbreak_info");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            connection.send(packetFactory.build("fester.jailbreak.results", false,
                                    new BaseEntity[]{info}), false);
                        }
                        break;
                    }
                    // The HCE confirm cases share one shape: read the extras, wrap them in an
                    // EntityMap entity under a fixed name, and send an unsigned packet only while
                    // connected, without notifying the listener. Some cases add a parent entity
                    // first.
                    case CM_HCE_REGISTER_CONFIRM: {
                        String type = args.getStringExtra("type");
                        String result = args.getStringExtra("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hceregisterresponse",
                                    new RegisterResponseEntity(this, result));
                            connection.send(packetFactory.build(type, false, new BaseEntity[]{entityResponse}), false);
                        }
                        break;
                    }
                    // The parent entity comes first, then id, api, panenrollmentid and result as
                    // hcetokenresponse attributes.
                    case CM_HCE_TOKEN_CONFIRM: {
                        String type = args.getStringExtra("type");
                        String parentId = args.getStringExtra("parent");
                        String id = args.getStringExtra("id");
                        String api = args.getStringExtra("api");
                        String panEnrollmentId = args.getStringExtra("panenrollmentid");
                        String result = args.getStringExtra("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityParent = new GenericEntity("parent",
                                    new ParentIdValue(this, parentId));
                            GenericEntity entityResponse = new GenericEntity("hcetokenresponse",
                                    new TokenResponseEntity(this, id, api, panEnrollmentId, result));
                            connection.send(packetFactory.build(type, false,
                                    new BaseEntity[]{entityParent, entityResponse}), false);
                        }
                        break;
                    }
                    // The extra named action becomes the action attribute of
                    // hcemaintenanceresponse.
                    case CM_HCE_MAINTENANCE_CONFIRM: {
                        String type = args.getStringExtra("type");
                        String parentId = args.getStringExtra("parent");
                        String maintenanceAction = args.getStringExtra("action");
                        String result = args.getStringExtra("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityParent = new GenericEntity("parent",
                                    new ParentIdValue(this, parentId));
                            GenericEntity entityResponse = new GenericEntity("hcemaintenanceresponse",
                                    new MaintenanceResponseEntity(this, maintenanceAction, result));
                            connection.send(packetFactory.build(type, false,
                                    new BaseEntity[]{entityParent, entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_SECURITY_CONFIRM: {
                        String type = args.getStringExtra("type");
                        String security = args.getStringExtra("security");
                        String result = args.getStringExtra("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcesecurityresponse",
                                    new SecurityResponseEntity(this, security, result));
                            connection.send(packetFactory.build(type, false, new BaseEntity[]{entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_PURGE_CONFIRM: {
                        String type = args.getStringExtra("type");
                        String result = args.getStringExtra("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcepurgeresponse",
                                    new PurgeResponseEntity(this, result));
                            connection.send(packetFactory.build(type, false, new BaseEntity[]{entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_PURGE_TOKENS_CONFIRM: {
                        String type = args.getStringExtra("type");
                        String result = args.getStringExtra("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcepurgetokensresponse",
                                    new PurgeTokensResponseEntity(this, result));
                            connection.send(packetFactory.build(type, false, new BaseEntity[]{entityResponse}), false);
                        }
                        break;
                    }
                    // Delegates to sendTokenReplenish, which builds the same parent-plus-entity
                    // pair as the acknowledgement case below.
                    case CM_HCE_TOKEN_REPLENISH:
                        sendTokenReplenish(args.getStringExtra("type"), args.getStringExtra("parent"),
                                args.getStringExtra("tokenkey"), args.getStringExtra("replenishrequest"));
                        break;
                    // The parent entity comes first, then tokenkey and replenishackrequest as
                    // hcetokenreplenishack attributes.
                    case CM_HCE_TOKEN_REPLENISH_ACK: {
                        String type = args.getStringExtra("type");
                        String parentId = args.getStringExtra("parent");
                        String tokenKey = args.getStringExtra("tokenkey");
                        String ackRequest = args.getStringExtra("replenishackrequest");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityParent = new GenericEntity("parent",
                                    new ParentIdValue(this, parentId));
                            GenericEntity entityAck = new GenericEntity("hcetokenreplenishack",
                                    new ReplenishAckEntity(this, tokenKey, ackRequest));
                            connection.send(packetFactory.build(type, false,
                                    new BaseEntity[]{entityParent, entityAck}), false);
                        }
                        break;
                    }
                    // A passcode request carries only the parent entity, through
                    // sendParentRequest.
                    case CM_HCE_SECURITY_PASSCODE:
                        sendParentRequest(args.getStringExtra("type"), args.getStringExtra("parent"));
                        break;
                    // The log content goes as a single content attribute of hcegetlogsresponse.
                    case CM_HCE_GET_LOGS_RESPONSE: {
                        String type = args.getStringExtra("type");
                        String content = args.getStringExtra("content");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcegetlogsresponse",
                                    new LogsResponseEntity(this, content));
                            connection.send(packetFactory.build(type, false, new BaseEntity[]{entityResponse}), false);
                        }
                        break;
                    }
                    // Actions with no case here are ignored.
                    default:
                        break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a fester.ui.get request and proceeds only if expectedSession is still the current
     * session at entry. With a resumeKey, the key is fixed to ui.start and the resume key is
     * added. Otherwise the key is uiId, or ui.start when uiId is empty, followed by the parent and
     * the device pairing key. Example: uiId "" and parentId "p1" give key ui.start, parent p1 and
     * the pairing key.
     */
    final void sendUiGet(ConnectionSession expectedSession, String uiId, String parentId, String resumeKey, boolean watchRequested, WatchDevice device, WatchData data) {
        ConnectionSession current = this.session.get();

        if (expectedSession != current)
            return;

        Packet uiGetPacket;
        if (resumeKey != null) {
            RequestElement entityKey = new RequestElement(
                    "key",
                    new DefaultKeyValue(this));
            RequestElement entityResumeKey = new RequestElement(
                    "resumekey",
                    new ResumeKeyValue(this, resumeKey));

            uiGetPacket = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new BaseEntity[]{
                            entityKey,
                            entityResumeKey
                    });
        } else {
            uiId = StringUtils.isEmpty(uiId) ? "ui.start" : uiId;
            RequestElement entityKey = new RequestElement(
                    "key",
                    new UiKeyValue(this, uiId));
            RequestElement entityPairingKey = new RequestElement(
                    "pairingkey",
                    new PairingKeyValue(this));
            // When parentId is empty this entry is null, but the array still has three slots, so
            // the pairing key stays at index 2.
            RequestElement entityParentId = StringUtils.isEmpty(parentId) ? null : new RequestElement(
                    "parent",
                    new ParentIdValue(this, parentId));

            uiGetPacket = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new BaseEntity[]{
                            entityKey,
                            entityParentId,
                            entityPairingKey
                    });
        }

        // The listener hears about the packet before the send is attempted, even if the session
        // has dropped by then.
        PacketListener listener = this.packetListener.get();

        if (listener != null) {
            listener.onSent(uiGetPacket);
        }

        // The session is read again because it can change while the packet is built. The packet
        // goes to whichever session is current and connected at this point.
        current = this.session.get();

        if (current == null)
            return;

        if (!current.isConnected())
            return;

        current.send(uiGetPacket, false);
    }

    /**
     * A null packet, no session or a disconnected session all return without sending, storing or
     * notifying the listener.
     */
    private void sendPacket(ClientPacket packet) {
        if (packet == null)
            return;

        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        connection.send(packet, false);
    }

    /**
     * Builds the same packet as sendUiGet but without the expected-session check; onStartCommand
     * uses it when a session exists and a watch request is made. uiId is defaulted before the
     * branch, so on the resume path the default is computed but the key stays the fixed ui.start.
     */
    private void sendUiRequest(boolean watchRequested, WatchDevice device, WatchData data, String resumeKey, String uiId, String parentId) {
        uiId = StringUtils.isEmpty(uiId) ? "ui.start" : uiId;

        Packet uiRequest;

        if (resumeKey != null) {
            RequestElement entityKey = new RequestElement(
                    "key",
                    new DefaultKeyValue(this));
            RequestElement entityResumeKey = new RequestElement(
                    "resumekey",
                    new ResumeKeyValue(this, resumeKey));

            uiRequest = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new BaseEntity[]{
                            entityKey,
                            entityResumeKey
                    });
        } else {
            RequestElement entityKey = new RequestElement(
                    "key",
                    new UiKeyValue(this, uiId));
            RequestElement entityPairingKey = new RequestElement(
                    "pairingkey",
                    new PairingKeyValue(this));
            RequestElement entityParentId = StringUtils.isEmpty(parentId) ? null : new RequestElement(
                    "parent",
                    new ParentIdValue(this, parentId));

            uiRequest = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new BaseEntity[]{
                            entityKey,
                            entityParentId,
                            entityPairingKey
                    });
        }

        PacketListener listener = this.packetListener.get();
        if (listener != null) {
            listener.onSent(uiRequest);
        }

        // The packet is sent only when a session exists and is connected; otherwise the packet,
        // already reported to the listener, is dropped.
        ConnectionSession currSession = this.session.get();
        if (currSession == null) {
            return;
        }

        if (!currSession.isConnected()) {
            return;
        }

        currSession.send(uiRequest, false);
    }

    // true when no timestamp is known or it is older than three minutes
    static boolean isStale(Long timestamp) {
        long currentTimeMillis = System.currentTimeMillis();
        // An age above 180000 ms counts as stale. A timestamp 200000 ms old gives true and one
        // exactly 180000 ms old gives false. A null timestamp is treated as age 0, which gives
        // false.
        return (timestamp == null ? 0L : currentTimeMillis - timestamp.longValue()) > 180000L;
    }

    /**
     * Only the exact string "false" turns a flag off. A missing property, "TRUE", "no", or any
     * exception while reading the templates all give true. The property is read twice, once for
     * each comparison.
     */
    private boolean isFlagEnabled(String key) {
        try {
            TemplateCache templates = ((FNBZone) this.getApplicationContext()).getTemplateHandler();

            if ("true".equals(templates.getProperty(key)))
                return true;

            if ("false".equals(templates.getProperty(key)))
                return false;
        } catch (Throwable ignored) {
        }

        return true;
    }

    /**
     * Acknowledges a push with an unsigned packet. The acknowledgement is dropped when no
     * connected session exists, and the listener is not told.
     */
    final void sendPushAck(String type, String parentId) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        // The type names the packet, and parentId travels as the parent entity.
        GenericEntity entityParentId = new GenericEntity("parent", new ParentIdValue(this, parentId));

        Packet pushAckPacket = packetFactory.build(type, false, new BaseEntity[]{entityParentId});
        connection.send(pushAckPacket, false);
    }

    /**
     * Broadcasts CM_OFFLINE for the current session but, unlike the failure callbacks, keeps the
     * service running.
     */
    void onOffline(ConnectionSession source) {
        if (source == session.get()) {
            sendBroadcast(new Event(BroadcastActions.CM_OFFLINE));
        }
    }

    /**
     * Takes no source, so it broadcasts CM_ONLINE whenever the current session is connected,
     * whichever session called.
     */
    void onOnline() {
        ConnectionSession connection = session.get();
        if (connection != null && connection.isConnected()) {
            sendBroadcast(new Event(BroadcastActions.CM_ONLINE));
        }
    }

    /**
     * Only the current session's disconnect stops the service. onDestroy and CM_CANCEL clear
     * session first, so a disconnect caused by either is not reported here again.
     */
    void onDisconnected(ConnectionSession source) {
        if (source == session.get()) {
            sendBroadcast(new Event(BroadcastActions.CM_DISCONNECTED));
            stopSelf();
        }
    }

    // sends the request that was kept while the connection was down
    void sendPendingRequest() {
        // The stored packet is passed through packetFactory.rebuild and replaced by the result
        // before sending. The slot is cleared only after the send call, and is left untouched when
        // no session is connected.
        ConnectionSession connection = session.get();
        if (connection != null && connection.isConnected() && pendingRequest != null) {
            pendingRequest = packetFactory.rebuild(pendingRequest);
            PacketListener listener = packetListener.get();
            if (listener != null) {
                listener.onSent(pendingRequest);
            }
            connection.send(pendingRequest, false);
            pendingRequest = null;
        }
    }

    /**
     * Treats unavailability like a failure: the current session's report is broadcast and the
     * service stops.
     */
    void onUnavailable(ConnectionSession source) {
        if (source == session.get()) {
            sendBroadcast(new Event(BroadcastActions.CM_UNAVAILABLE));
            stopSelf();
        }
    }

    /**
     * Creates the app, platform, network, device and watch objects and a new StateStore listener,
     * then builds a new packet factory from them and the current hostConfig. hostConfig must be
     * loaded first, which onCreate and onStartCommand both do before calling this.
     */
    private void initComponents() {
        AppInfo appInfo = new AppInfo(this);
        PlatformInfo platformInfo = new PlatformInfo(this);
        NetworkInfo networkInfo = new NetworkInfo(this);
        DeviceState deviceState = new DeviceState(this);
        WatchDevice watch = new WatchDevice(this);
        CM.storedLocation = StateStore.create(this);

        // ENABLE_GPS is broadcast on every call, including each reconnect from onStartCommand.
        sendBroadcast(new Event(BroadcastActions.ENABLE_GPS));

        packetFactory = new ConnectionPacket(
                this,
                appInfo,
                platformInfo,
                storedLocation,
                networkInfo,
                deviceState,
                hostConfig,
                watch);
    }

    /**
     * Binding is not supported; the service is driven only by start intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The resource strings go into the static fields before any error broadcast that reads
        // them can be sent.
        cmHtml = getString(R.string.CMHTML);
        connectivityLostMessage = getString(R.string.connectivity_lost);

        // This must come before initComponents, because the packet factory takes hostConfig when
        // it is built.
        hostConfig = ConnectionHandler.load(this);

        initComponents();

        // The listener wraps the application object, which the cast requires to be an FNBZone.
        packetListener.set(new PacketListener((FNBZone) this.getApplication()));

        // Twenty-four registrations share one receiver, each adding a filter for one action. A new
        // action needs both a line here and a case in handleAction.
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_CANCEL));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_REQUEST));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_SUBMIT));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_ACTIVATE));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_BACKGROUND));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_FOREGROUND));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_EVENT));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_PONG));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_GCM_REGISTERED));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_PUSH_ACK));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_GEOFENCE_TRIGGER));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_BEACON_TRIGGER));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_UIREQUEST));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_JAILBREAK));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_REGISTER_CONFIRM));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_TOKEN_CONFIRM));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_MAINTENANCE_CONFIRM));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_SECURITY_CONFIRM));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_PURGE_CONFIRM));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_PURGE_TOKENS_CONFIRM));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_TOKEN_REPLENISH));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_TOKEN_REPLENISH_ACK));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_SECURITY_PASSCODE));
        registerReceiver(this.receiver, new Action.Filter(ActionNames.CM_HCE_GET_LOGS_RESPONSE));

        // Starts with no reachable host and nothing pending, so requests made offline get code 999
        // until hostReachable becomes true.
        hostReachable = false;
        pendingRequest = null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that no message arriving during shutdown reaches the listener.
        packetListener.set(null);

        unregisterReceiver(this.receiver);

        // The ping task is cancelled before the session is cleared, so no further ping is
        // attempted.
        PingTask previousPing = pingTask.getAndSet(null);
        if (previousPing != null)
            previousPing.cancel();

        // Taking the session out before sending logoff makes any callback from it fail the
        // identity checks, so it cannot call stopSelf or broadcast again. The logoff packet is
        // built even when there is no session to send it on.
        ConnectionSession connection = session.getAndSet(null);
        Packet logoff = packetFactory.build("fester.auth.logoff", new BaseEntity[0]);
        if (connection != null)
            connection.send(logoff, true);

        // CM_DISCONNECTED is broadcast on every destroy, even after CM_CANCEL has already sent
        // one.
        sendBroadcast(new Event(BroadcastActions.CM_DISCONNECTED));

        // monitor belongs to the packet factory and is stopped only if it exists.
        if (packetFactory.monitor != null)
            packetFactory.monitor.stop();

        hostReachable = false;
        pendingRequest = null;

        super.onDestroy();
    }

    /**
     * Decides for each start intent whether to reuse the current session or open a new one. A null
     * intent, as delivered on a sticky restart, does nothing and returns START_NOT_STICKY; any
     * other intent returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            ConnectionSession connection = session.get();

            // Defaults used when the intent lacks an extra: a ui.get of ui.start with an empty
            // parent, empty beacon and token fields, no event, and command Integer.MAX_VALUE.
            String pendingType = "fester.ui.get";
            String pendingUiId = "ui.start";
            String pendingParentId = "";
            String pendingEvent = null;

            int pendingCommand = Integer.MAX_VALUE;
            boolean pendingWatchRequested = intent.getBooleanExtra(
                    "watchrequest",
                    false);
            WatchDevice pendingWatchDevice = null;
            WatchData pendingWatchData = null;

            String pendingUuid = "";
            String pendingMajor = "";
            String pendingMinor = "";

            String pendingTokenKey = "";
            String pendingReplenishRequest = "";

            // Watch device and data are read only when watchrequest is true, and stay null
            // otherwise.
            if (pendingWatchRequested) {
                pendingWatchDevice = intent.getParcelableExtra("watchdevice");
                pendingWatchData = intent.getParcelableExtra("watchdata");
            }
            if (!StringUtils.isEmpty(intent.getStringExtra("uiid")))
                pendingUiId = intent.getStringExtra("uiid");
            if (!StringUtils.isEmpty(intent.getStringExtra("parent")))
                pendingParentId = intent.getStringExtra("parent");

            // With a session present and a watch request, the ui request goes straight to that
            // session, skipping the host reload and the type, event, command, beacon and token
            // extras. If that session is not connected, the request is dropped.
            if (connection != null && pendingWatchRequested) {
                this.sendUiRequest(pendingWatchRequested, pendingWatchDevice, pendingWatchData, null, pendingUiId, pendingParentId);
            } else {
                // Reloaded so that a changed host or port in the stored config leads to a new
                // connection below.
                hostConfig = ConnectionHandler.load(this);

                if (!StringUtils.isEmpty(intent.getStringExtra("type")))
                    pendingType = intent.getStringExtra("type");
                if (!StringUtils.isEmpty(intent.getStringExtra("event")))
                    pendingEvent = intent.getStringExtra("event");

                // getIntExtra keeps Integer.MAX_VALUE when there is no command extra.
                pendingCommand = intent.getIntExtra("command", pendingCommand);

                if (!StringUtils.isEmpty(intent.getStringExtra("uuid")))
                    pendingUuid = intent.getStringExtra("uuid");
                if (!StringUtils.isEmpty(intent.getStringExtra("major")))
                    pendingMajor = intent.getStringExtra("major");
                if (!StringUtils.isEmpty(intent.getStringExtra("minor")))
                    pendingMinor = intent.getStringExtra("minor");

                if (!StringUtils.isEmpty(intent.getStringExtra("replenishrequest")))
                    pendingReplenishRequest = intent.getStringExtra("replenishrequest");
                if (!StringUtils.isEmpty(intent.getStringExtra("tokenkey")))
                    pendingTokenKey = intent.getStringExtra("tokenkey");

                // The loaded config must carry a host, since host.equals is called on it.
                String host = hostConfig.host;
                int port = hostConfig.port;

                // A session on the same host and port is reused for a ui.get. Example: a session
                // to h on port 443 with a config of h:443 is reused, while a config of h:444 opens
                // a new connection. A session whose host is null is never reused.
                if (connection != null && connection.host != null && host.equals(connection.host) && port == connection.port) {
                    this.sendUiGet(connection, pendingUiId, pendingParentId, null, pendingWatchRequested, pendingWatchDevice, pendingWatchData);
                } else {
                    // The packet factory is rebuilt so it holds the reloaded hostConfig. The
                    // connection then runs on a new thread, so onStartCommand returns without
                    // waiting for the network.
                    this.initComponents();
                    ConnectTask connectTask = new ConnectTask(this, host, port, pendingWatchRequested, pendingWatchDevice, pendingWatchData, pendingType, pendingUiId, pendingParentId, pendingEvent, pendingCommand, pendingUuid, pendingMajor, pendingMinor, pendingTokenKey, pendingReplenishRequest);
                    ThreadPools.factory().newThread(connectTask).start();
                }
            }

            return Service.START_STICKY;
        } else {
            return Service.START_NOT_STICKY;
        }

    }

    /**
     * The attributes of an element CM sends: name and value pairs in order.
     */
    static class EntityMap extends HashMap<String, String> {
        /**
         * Reads the arguments as key then value: ("a", "1", "b", "2") stores a=1 and b=2, with
         * each value passed through StringUtils.nullToEmpty. A repeated key keeps the later value,
         * since put replaces the earlier one.
         */
        EntityMap(String... pairs) {
            for (int i = 0; i < pairs.length; i += 2) {
                put(pairs[i], StringUtils.nullToEmpty(pairs[i + 1]));
            }
        }
    }

    /**
     * Among the entity classes below, only PairingKeyValue reads its CM argument; the others just
     * fix attribute names for EntityMap.
     */
    static final class GeofenceEventEntity extends EntityMap {
        GeofenceEventEntity(CM cm, String status) { super("status", status); }
    }

    static final class TokenReplenishEntity extends EntityMap {
        TokenReplenishEntity(CM cm, String tokenKey, String replenishRequest) {
            super("tokenkey", tokenKey, "replenishrequest", replenishRequest);
        }
    }

    static final class BeaconEventEntity extends EntityMap {
        BeaconEventEntity(CM cm, String event, String uuid, String major, String minor) {
            super("event", event, "uuid", uuid, "major", major, "minor", minor);
        }
    }

    static final class PushRegistrationEntity extends EntityMap {
        PushRegistrationEntity(CM cm, String registrationId) { super("id", registrationId); }
    }

    static final class RegisterResponseEntity extends EntityMap {
        RegisterResponseEntity(CM cm, String result) { super("result", result); }
    }

    static final class TokenResponseEntity extends EntityMap {
        TokenResponseEntity(CM cm, String id, String api, String panEnrollmentId, String result) {
            super("id", id, "api", api, "panenrollmentid", panEnrollmentId, "result", result);
        }
    }

    static final class MaintenanceResponseEntity extends EntityMap {
        MaintenanceResponseEntity(CM cm, String action, String result) { super("action", action, "result", result); }
    }

    static final class SecurityResponseEntity extends EntityMap {
        SecurityResponseEntity(CM cm, String security, String result) { super("security", security, "result", result); }
    }

    static final class PurgeResponseEntity extends EntityMap {
        PurgeResponseEntity(CM cm, String result) { super("result", result); }
    }

    static final class PurgeTokensResponseEntity extends EntityMap {
        PurgeTokensResponseEntity(CM cm, String result) { super("result", result); }
    }

    static final class ReplenishAckEntity extends EntityMap {
        ReplenishAckEntity(CM cm, String tokenKey, String ackRequest) {
            super("tokenkey", tokenKey, "replenishackrequest", ackRequest);
        }
    }

    static final class LogsResponseEntity extends EntityMap {
        LogsResponseEntity(CM cm, String content) { super("content", content); }
    }

    /**
     * The key of a resumed ui request, which starts from ui.start like an empty uiid.
     */
    static final class DefaultKeyValue extends EntityMap {
        DefaultKeyValue(CM cm) { super("id", "ui.start"); }
    }

    /**
     * Resume and ui keys store the given id under id, the same attribute that DefaultKeyValue
     * fixes to ui.start.
     */
    static final class ResumeKeyValue extends EntityMap {
        ResumeKeyValue(CM cm, String resumeKey) { super("id", resumeKey); }
    }

    static final class UiKeyValue extends EntityMap {
        UiKeyValue(CM cm, String uiId) { super("id", uiId); }
    }

    /**
     * The device's pairing key: its Android id.
     */
    static final class PairingKeyValue extends EntityMap {
        /**
         * Reads the id through the service's content resolver each time a ui request is built.
         */
        PairingKeyValue(CM cm) {
            super("id", Settings.Secure.getString(cm.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }

    /**
     * Every parent entity built in this class, whether for a geofence, beacon, push or token, is
     * an id attribute made here.
     */
    static final class ParentIdValue extends EntityMap {
        ParentIdValue(CM cm, String id) { super("id", id); }
    }
}
