package za.co.selvevo.connect.itt.net;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.cache.elements.MoreData;
import za.co.selvevo.connect.itt.entity.AppInfo;
import za.co.selvevo.connect.itt.entity.ConnectNumber;
import za.co.selvevo.connect.itt.entity.DeviceState;
import za.co.selvevo.connect.itt.entity.Entity;
import za.co.selvevo.connect.itt.entity.Form;
import za.co.selvevo.connect.itt.entity.GenericEntity;
import za.co.selvevo.connect.itt.entity.JailbreakInfo;
import za.co.selvevo.connect.itt.entity.Key;
import za.co.selvevo.connect.itt.entity.NetworkInfo;
import za.co.selvevo.connect.itt.entity.Parent;
import za.co.selvevo.connect.itt.entity.PlatformInfo;
import za.co.selvevo.connect.itt.entity.RequestElement;
import za.co.selvevo.connect.itt.entity.WatchData;
import za.co.selvevo.connect.itt.entity.WatchDevice;
import za.co.selvevo.connect.itt.net.packets.ClientPacket;
import za.co.selvevo.connect.itt.net.packets.ConnectionPacket;
import za.co.selvevo.connect.itt.net.packets.Packet;
import za.co.selvevo.connect.itt.net.packets.PacketListener;
import za.co.selvevo.connect.itt.util.ActionData;
import za.co.selvevo.connect.itt.util.ActionType;
import za.co.selvevo.connect.itt.util.Action$Filter;
import za.co.selvevo.connect.itt.util.Analytics;
import za.co.selvevo.connect.itt.util.CallEventListener;
import za.co.selvevo.connect.itt.util.CancelNotifyTask;
import za.co.selvevo.connect.itt.util.Event;
import za.co.selvevo.connect.itt.util.EventType;
import za.co.selvevo.connect.itt.util.StringUtils;
import fnb.config.ConnectionHandler;
import fnb.config.EventDispatcher;
import fnb.state.StateListener;
import fnb.state.StateStore;

/**
 * Started-only service that owns at most one connection session at a time. Every session callback
 * compares its source with session.get() and ignores the event when they differ, so a replaced or
 * closed session can no longer report, fail or stop the service.
 */
public class CM extends Service {

    /**
     * Two alternatives: a double-quoted value lands in group 1 and a single-quoted one in group 2,
     * with the other group null. The lazy .*? stops at the first matching closing quote, so
     * systemtime="a"b" yields a.
     */
    static final Pattern systemTimePattern = Pattern.compile(
            "systemtime\\s*=\\s*\"(.*?)\"|systemtime\\s*=\\s*'(.*?)'");
    /**
     * Used with matches(), so it only recognises a message that consists entirely of one ping
     * event element.
     */
    static final Pattern pingPattern = Pattern.compile(
            "<event\\s+type\\s*=\\s*(\"ping\"|'ping')\\s*/>");
    private static final Pattern digitsPattern = Pattern.compile("\\d+");
    private static final String tag = CM.class.getSimpleName();
    static final long[] retryDelays = {
            0, 1000, 2500, 5000, 10000, 20000
    };
    private static StateListener deviceInfo;
    static String cmHtml = "";
    static String connectivityLostMessage = "";

    ConnectionHandler hostConfig;
    private CallEventListener receiver = new ActionReceiver(this);
    ConnectionPacket packetFactory;
    boolean hostReachable;
    /**
     * At most one request is held while disconnected. sendPendingRequest sends it and clears it.
     */
    Packet pendingRequest;
    double pingSentTime;
    /**
     * Cleared in onDestroy, so every reader must handle null.
     */
    AtomicReference<PacketListener> packetListener = new AtomicReference<>();
    /**
     * Holds the one live session. Callbacks compare against this reference to tell current from
     * stale sessions.
     */
    AtomicReference<ConnectionSession> session = new AtomicReference<>();
    ExecutorService executor = Executors.newFixedThreadPool(1, CancelNotifyTask.threadFactory());
    AtomicReference<PingTask> pingTask = new AtomicReference<>();

    private long getLongSetting(String key, long defaultValue) {
        try {
            String value = ((FNBApp) this.getApplicationContext()).settings.getValue(key);

            if (value == null)
                return defaultValue;

            // Only plain digit strings are parsed, so "-5", "1.5" or " 10" fall back to the
            // default. A digit string too long for a long throws NumberFormatException and also
            // ends at the default.
            if (digitsPattern.matcher(value).matches())
                return Long.parseLong(value);
        } catch (Throwable ignored) {
        }

        return defaultValue;
    }

    static void releaseWifiLock(WifiManager.WifiLock lock) {
        if (lock != null) {
            try {
                // WifiLock.release() throws when the lock is not held, so an extra release is
                // swallowed rather than propagated.
                lock.release();
            } catch (Throwable ignored) {
            }
        }
    }

    private void sendParentRequest(String ui, String parentId) {
        // Like the other send helpers, this drops the packet silently when there is no connected
        // session. Nothing is kept for later.
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entityParent = new GenericEntity(
                "parent",
                new SendParentEntity(this, parentId));

        Packet packet = packetFactory.build(
                ui,
                false,
                new Entity[]{
                        entityParent});
        connection.send(packet, false);
    }

    final void sendGeofenceTrigger(String ui, String geofenceId, String status) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entityGeofence = new GenericEntity(
                "parent",
                new GeofenceParentEntity(this, geofenceId));
        GenericEntity entityGeofenceExitEnter = new GenericEntity(
                "geofencetrigger",
                new GeofenceEventEntity(this, status));

        Packet packet = packetFactory.build(
                ui,
                false,
                new Entity[]{
                        entityGeofence, entityGeofenceExitEnter});
        connection.send(packet, false);
    }

    final void sendTokenReplenish(String ui, String sendId, String tokenKey, String replenishRequest) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entitySend = new GenericEntity(
                "parent",
                new TokenReplenishParentEntity(this, sendId));
        GenericEntity entityReplenish = new GenericEntity(
                "hcetokenreplenish",
                new TokenReplenishEntity(this, tokenKey, replenishRequest));

        Packet packet = packetFactory.build(
                ui,
                false,
                new Entity[]{
                        entitySend, entityReplenish});
        connection.send(packet, false);
    }

    private void sendBeaconTrigger(String ui, String beaconId, String event, String uuid, String major, String minor) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        GenericEntity entityBeacon = new GenericEntity(
                "parent",
                new BeaconParentEntity(this, beaconId));
        GenericEntity entityBeaconTrigger = new GenericEntity(
                "beacontrigger",
                new BeaconEventEntity(this, event, uuid, major, minor));

        Packet packet = packetFactory.build(
                ui,
                false,
                new Entity[]{
                        entityBeacon, entityBeaconTrigger});
        connection.send(packet, false);
    }

    void connect(String host, int port, boolean watchRequested, WatchDevice device, WatchData data,
            String type, String uiId, String parentId, String event, int command, String uuid,
            String major, String minor, String tokenKey, String replenishRequest) {
        // assert lines run only when assertions are enabled. Otherwise an empty host or an
        // out-of-range port goes straight to the session.
        assert !StringUtils.isEmpty(host) : "Invalid GOMEZ host address";
        assert port > 0 && port < 65536 : "Invalid GOMEZ host port";
        ConnectionSession newSession = new ConnectionSession(this, packetFactory);
        // The new session is published before the old one is closed, so callbacks from the old
        // session during close() already fail the source == session.get() check and do not post
        // events or call stopSelf().
        ConnectionSession previous = session.getAndSet(newSession);
        if (previous != null) {
            previous.close();
        }
        String name = hostConfig.name;
        newSession.connect(host, port, type, uiId, parentId, event, command, uuid, major, minor,
                watchRequested, device, data, tokenKey, replenishRequest);
    }

    /**
     * Only the current session may report the connecting state.
     */
    void onConnecting(ConnectionSession source) {
        if (source == session.get()) {
            Analytics.getInstance().post(new Event(EventType.CM_CONNECTING));
        }
    }

    void onMessageReceived(ConnectionSession source, String message) {
        // matches() needs the whole message to be the ping element. For example <event
        // type="ping"/> matches, but the same text with surrounding whitespace, other attributes
        // or mixed quote kinds does not. A ping is timed whichever session delivered it.
        if (pingPattern.matcher(message).matches()) {
            // round trip time of the last ping
            ((FNBApp) getApplicationContext()).pingLatency = System.currentTimeMillis() - pingSentTime;
        } else if (source == session.get()) {
            PacketListener listener = packetListener.get();
            if (listener != null) {
                listener.onReceived(message);
                Analytics.getInstance().post(new Event(EventType.CM_RECEIVED));
            }
        }
    }

    void onConnectFailed(ConnectionSession source, String message, String html) {
        // A failure from a session that is no longer current is ignored and does not stop the
        // service.
        if (source == session.get()) {
            Analytics.getInstance()
                    .post(new Event(EventType.CM_FAILED).put("message", message).put("html", html));
            stopSelf();
        }
    }

    void onPingDue(PingTask task) {
        // Ticks from a task that has been replaced or cleared are ignored, so only one ping timer
        // drives pingSentTime.
        if (task == pingTask.get()) {
            pingSentTime = System.currentTimeMillis();
            sendPacket(ConnectionPacket.buildPing());
        }
    }

    /**
     * Every branch runs inside one catch-all, so a missing or wrongly typed extra drops that
     * single action silently and the service keeps running.
     */
    void handleAction(ActionData args) {
        try {
            ActionType action = ActionType.from(args);
            if (action != null) {
                switch (action) {
                    case CM_CANCEL: {
                        ConnectionSession connection = session.get();
                        if (connection != null) {
                            connection.close();
                            // The session is cleared before stopSelf(), so onDestroy finds no
                            // session and sends no logoff packet on an explicit cancel.
                            session.set(null);
                        }
                        Analytics.getInstance().post(new Event(EventType.CM_DISCONNECTED));
                        stopSelf();
                        break;
                    }
                    case CM_UIREQUEST: {
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            // A failure while building or sending on a live connection drops the
                            // request. It is neither retried nor kept as pending.
                            try {
                                String type = args.getString("request");
                                boolean signed = args.getBoolean("signed");
                                RequestElement key = (RequestElement) args.getParcelable("key");
                                Packet packet = packetFactory.build(type, signed, new Entity[]{key});
                                PacketListener listener = packetListener.get();
                                if (listener != null) {
                                    listener.onSent(packet);
                                }
                                connection.send(packet, false);
                            } catch (Throwable ignored) {
                            }
                            break;
                        }
                        // When the host is known to be unreachable, the request is reported as
                        // error 999 with the connectivity-lost text and is not kept for later.
                        if (!hostReachable) {
                            Analytics.getInstance()
                                    .post(new Event(EventType.CM_ERROR).put("code", 999)
                                            .putText("message", connectivityLostMessage));
                            break;
                        }
                        // kept until the connection is back
                        String type = args.getString("request");
                        boolean signed = args.getBoolean("signed");
                        RequestElement key = (RequestElement) args.getParcelable("key");
                        // Only one request is kept. A later request made while disconnected
                        // replaces an earlier one, which is then never sent.
                        pendingRequest = packetFactory.build(type, signed, new Entity[]{key});
                        break;
                    }
                    case CM_REQUEST: {
                        String type = args.getString("request");
                        boolean watchRequested = args.getBoolean("watchrequest");
                        WatchDevice device = (WatchDevice) args.getParcelable("watchdevice");
                        WatchData data = (WatchData) args.getParcelable("watchdata");
                        boolean signed = args.getBoolean("signed");
                        Key key = (Key) args.getParcelable("key");
                        Parent parent = (Parent) args.getParcelable("parent");
                        MoreData moreData = (MoreData) args.getParcelable("moredata");
                        String requestTag = args.getString("tag");
                        Parcelable[] forms = (Parcelable[]) args.getArray("form");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            try {
                                Packet packet;
                                if (forms != null) {
                                    // the forms followed by the extra data
                                    Entity[] entities = new Entity[forms.length + 2];
                                    int index = 0;
                                    for (Parcelable form : forms) {
                                        entities[index] = (Form) form;
                                        index++;
                                    }
                                    entities[index] = moreData;
                                    packet = packetFactory.build(type, watchRequested, device, data, signed,
                                            requestTag, key, parent, entities);
                                } else {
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
                            Analytics.getInstance()
                                    .post(new Event(EventType.CM_ERROR).put("code", 999)
                                            .putText("message", connectivityLostMessage));
                            break;
                        }
                        if (forms != null) {
                            Entity[] entities = new Entity[forms.length + 2];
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
                    case CM_SUBMIT: {
                        String type = args.getString("type");
                        boolean watchRequested = args.getBoolean("watchrequest");
                        WatchDevice device = (WatchDevice) args.getParcelable("watchdevice");
                        WatchData data = (WatchData) args.getParcelable("watchdata");
                        boolean signed = args.getBoolean("signed");
                        Key key = (Key) args.getParcelable("key");
                        Parent parent = (Parent) args.getParcelable("parent");
                        Parcelable[] forms = (Parcelable[]) args.getArray("form");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            // The same layout as CM_REQUEST but without moreData: the forms fill
                            // the front and the last two slots stay null.
                            Entity[] entities = new Entity[forms.length + 2];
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
                            Analytics.getInstance()
                                    .post(new Event(EventType.CM_ERROR).put("code", 999)
                                            .putText("message", connectivityLostMessage));
                            break;
                        }
                        Entity[] entities = new Entity[forms.length + 2];
                        int index = 0;
                        for (Parcelable form : forms) {
                            entities[index] = (Form) form;
                            index++;
                        }
                        pendingRequest = packetFactory.build(type, watchRequested, device, data, signed, key,
                                parent, entities);
                        break;
                    }
                    case CM_ACTIVATE: {
                        String number = args.getString("number");
                        String password = args.getString("password");
                        String host = args.getString("host");
                        // Port 4569 is used when the action carries no port extra.
                        int port = args.getInt("port", 4569);
                        ConnectionSession connection = session.get();
                        // Activation is never kept for later. Whenever there is no live connection
                        // it reports error 999, whether or not the host is reachable.
                        if (connection != null && connection.isConnected()) {
                            Packet packet = packetFactory.build("fester.connect.activate",
                                    new Entity[]{new ConnectNumber(number, password, host, port)});
                            PacketListener listener = packetListener.get();
                            if (listener != null) {
                                listener.onSent(packet);
                            }
                            connection.send(packet, false);
                            break;
                        }
                        Analytics.getInstance()
                                .post(new Event(EventType.CM_ERROR).put("code", 999)
                                        .putText("message", connectivityLostMessage));
                        break;
                    }
                    case CM_BACKGROUND:
                        // sendPacket drops the packet silently when there is no connected session,
                        // so background and foreground notices are never queued.
                        sendPacket(packetFactory.build("fester.ui.background", new Entity[0]));
                        break;
                    case CM_FOREGROUND:
                        sendPacket(packetFactory.build("fester.ui.foreground", new Entity[0]));
                        break;
                    case CM_EVENT: {
                        String type = args.getString("type");
                        String key = args.getString("key");
                        String value = args.getString("value");
                        sendPacket(packetFactory.buildEvent(type, key, value));
                        break;
                    }
                    case CM_PONG:
                        sendPacket(packetFactory.buildPong());
                        break;
                    case CM_GCM_REGISTERED: {
                        String registrationId = args.getString("registrationId");
                        ConnectionSession connection = session.get();
                        // Push registration is only delivered over a live connection. Without one
                        // the registration id is dropped.
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityPush = new GenericEntity("push",
                                    new PushRegistrationEntity(this, registrationId));
                            Packet packet = packetFactory.build("fester.push.register", false,
                                    new Entity[]{entityPush});
                            PacketListener listener = packetListener.get();
                            if (listener != null) {
                                listener.onSent(packet);
                            }
                            connection.send(packet, false);
                        }
                        break;
                    }
                    case CM_PUSH_ACK:
                        sendPushAck(args.getString("type"), args.getString("parent"));
                        break;
                    case CM_GEOFENCE_TRIGGER:
                        sendGeofenceTrigger(args.getString("type"), args.getString("parent"), args.getString("event"));
                        break;
                    case CM_BEACON_TRIGGER:
                        sendBeaconTrigger(args.getString("type"), args.getString("parent"), args.getString("event"),
                                args.getString("uuid"), args.getString("major"), args.getString("minor"));
                        break;
                    case CM_JAILBREAK: {
                        JailbreakInfo info = (JailbreakInfo) args.getParcelable("jailbreak_info");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            connection.send(packetFactory.build("fester.jailbreak.results", false,
                                    new Entity[]{info}), false);
                        }
                        break;
                    }
                    case CM_HCE_REGISTER_CONFIRM: {
                        String type = args.getString("type");
                        String result = args.getString("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hceregisterresponse",
                                    new RegisterResponseEntity(this, result));
                            connection.send(packetFactory.build(type, false, new Entity[]{entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_TOKEN_CONFIRM: {
                        String type = args.getString("type");
                        String parentId = args.getString("parent");
                        String id = args.getString("id");
                        String api = args.getString("api");
                        String panEnrollmentId = args.getString("panenrollmentid");
                        String result = args.getString("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityParent = new GenericEntity("parent",
                                    new TokenResponseParentEntity(this, parentId));
                            GenericEntity entityResponse = new GenericEntity("hcetokenresponse",
                                    new TokenResponseEntity(this, id, api, panEnrollmentId, result));
                            connection.send(packetFactory.build(type, false,
                                    new Entity[]{entityParent, entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_MAINTENANCE_CONFIRM: {
                        String type = args.getString("type");
                        String parentId = args.getString("parent");
                        String maintenanceAction = args.getString("action");
                        String result = args.getString("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityParent = new GenericEntity("parent",
                                    new MaintenanceParentEntity(this, parentId));
                            GenericEntity entityResponse = new GenericEntity("hcemaintenanceresponse",
                                    new MaintenanceResponseEntity(this, maintenanceAction, result));
                            connection.send(packetFactory.build(type, false,
                                    new Entity[]{entityParent, entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_SECURITY_CONFIRM: {
                        String type = args.getString("type");
                        String security = args.getString("security");
                        String result = args.getString("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcesecurityresponse",
                                    new SecurityResponseEntity(this, security, result));
                            connection.send(packetFactory.build(type, false, new Entity[]{entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_PURGE_CONFIRM: {
                        String type = args.getString("type");
                        String result = args.getString("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcepurgeresponse",
                                    new PurgeResponseEntity(this, result));
                            connection.send(packetFactory.build(type, false, new Entity[]{entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_PURGE_TOKENS_CONFIRM: {
                        String type = args.getString("type");
                        String result = args.getString("result");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcepurgetokensresponse",
                                    new PurgeTokensResponseEntity(this, result));
                            connection.send(packetFactory.build(type, false, new Entity[]{entityResponse}), false);
                        }
                        break;
                    }
                    case CM_HCE_TOKEN_REPLENISH:
                        sendTokenReplenish(args.getString("type"), args.getString("parent"),
                                args.getString("tokenkey"), args.getString("replenishrequest"));
                        break;
                    case CM_HCE_TOKEN_REPLENISH_ACK: {
                        String type = args.getString("type");
                        String parentId = args.getString("parent");
                        String tokenKey = args.getString("tokenkey");
                        String ackRequest = args.getString("replenishackrequest");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityParent = new GenericEntity("parent",
                                    new ReplenishAckParentEntity(this, parentId));
                            GenericEntity entityAck = new GenericEntity("hcetokenreplenishack",
                                    new ReplenishAckEntity(this, tokenKey, ackRequest));
                            connection.send(packetFactory.build(type, false,
                                    new Entity[]{entityParent, entityAck}), false);
                        }
                        break;
                    }
                    case CM_HCE_SECURITY_PASSCODE:
                        sendParentRequest(args.getString("type"), args.getString("parent"));
                        break;
                    case CM_HCE_GET_LOGS_RESPONSE: {
                        String type = args.getString("type");
                        String content = args.getString("content");
                        ConnectionSession connection = session.get();
                        if (connection != null && connection.isConnected()) {
                            GenericEntity entityResponse = new GenericEntity("hcegetlogsresponse",
                                    new LogsResponseEntity(this, content));
                            connection.send(packetFactory.build(type, false, new Entity[]{entityResponse}), false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    final void sendUiGet(ConnectionSession expectedSession, String uiId, String parentId, String resumeKey, boolean watchRequested, WatchDevice device, WatchData data) {
        ConnectionSession current = this.session.get();

        // Only the session this call was made for may send. A ui.get meant for a session that has
        // since been replaced is dropped.
        if (expectedSession != current)
            return;

        Packet uiGetPacket;
        // A resume key replaces the ui/parent/pairing entities entirely with key plus resumekey.
        if (resumeKey != null) {
            RequestElement entityKey = new RequestElement(
                    "key",
                    new DefaultKeyValue(this));
            RequestElement entityResumeKey = new RequestElement(
                    "resumekey",
                    new ResumeKeyValue(this, resumeKey));

            uiGetPacket = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new Entity[]{
                            entityKey,
                            entityResumeKey
                    });
        } else {
            // An empty or null uiId starts from ui.start.
            uiId = StringUtils.isEmpty(uiId) ? "ui.start" : uiId;
            RequestElement entityKey = new RequestElement(
                    "key",
                    new UiKeyValue(this, uiId));
            RequestElement entityPairingKey = new RequestElement(
                    "pairingkey",
                    new PairingKeyValue(this));
            // The entity order is key, parent, pairing key. The parent slot is null when no parent
            // id was given.
            RequestElement entityParentId = StringUtils.isEmpty(parentId) ? null : new RequestElement(
                    "parent",
                    new ParentIdValue(this, parentId));

            uiGetPacket = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new Entity[]{
                            entityKey,
                            entityParentId,
                            entityPairingKey
                    });
        }

        PacketListener listener = this.packetListener.get();

        if (listener != null) {
            listener.onSent(uiGetPacket);
        }

        // The session is read again after the packet is built because it may have been replaced or
        // cleared meanwhile. The listener above still sees the packet even when nothing is sent.
        current = this.session.get();

        if (current == null)
            return;

        if (!current.isConnected())
            return;

        current.send(uiGetPacket, false);
    }

    /**
     * A null packet is ignored, so builders returning null need no check at the call sites.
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

    private void sendUiRequest(boolean watchRequested, WatchDevice device, WatchData data, String resumeKey, String uiId, String parentId) {
        // Same packet shape as sendUiGet, but without the expected-session check: it sends on
        // whichever session is current when the packet is ready.
        uiId = StringUtils.isEmpty(uiId) ? "ui.start" : uiId;

        Packet uiRequest;

        if (resumeKey != null) {
            RequestElement entityKey = new RequestElement(
                    "key",
                    new RequestKeyValue(this));
            RequestElement entityResumeKey = new RequestElement(
                    "resumekey",
                    new ResumeValue(this, resumeKey));

            uiRequest = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new Entity[]{
                            entityKey,
                            entityResumeKey
                    });
        } else {
            RequestElement entityKey = new RequestElement(
                    "key",
                    new UiKeyValue2(this, uiId));
            RequestElement entityPairingKey = new RequestElement(
                    "pairingkey",
                    new PairingKeyValue2(this));
            RequestElement entityParentId = StringUtils.isEmpty(parentId) ? null : new RequestElement(
                    "parent",
                    new ParentIdValue2(this, parentId));

            uiRequest = packetFactory.build("fester.ui.get", watchRequested, device, data, false,
                    new Entity[]{
                            entityKey,
                            entityParentId,
                            entityPairingKey
                    });
        }

        PacketListener packetListener = this.packetListener.get();
        if (packetListener != null) {
            packetListener.onSent(uiRequest);
        }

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
        // A null timestamp counts as 0 elapsed, so it returns false. Otherwise the result is true
        // only past 180000 ms, for example 180001 ms old gives true and exactly 180000 ms gives
        // false.
        return (timestamp == null ? 0L : currentTimeMillis - timestamp.longValue()) > 180000L;
    }

    private boolean isFlagEnabled(String key) {
        try {
            EventDispatcher dispatcher = ((FNBApp) this.getApplicationContext()).settings;

            // Only the exact lower-case strings are recognised. A null, missing or differently
            // cased value, or any exception, leaves the flag enabled.
            if ("true".equals(dispatcher.getValue(key)))
                return true;

            if ("false".equals(dispatcher.getValue(key)))
                return false;
        } catch (Throwable ignored) {
        }

        return true;
    }

    final void sendPushAck(String packetId, String ackId) {
        ConnectionSession connection = session.get();
        if (connection == null)
            return;

        if (!connection.isConnected())
            return;

        // The packetId argument becomes the packet type, and ackId travels as the parent entity.
        GenericEntity entityParentId = new GenericEntity("parent", new PushAckParentEntity(this, ackId));

        Packet pushAckPacket = packetFactory.build(packetId, false, new Entity[]{entityParentId});
        connection.send(pushAckPacket, false);
    }

    void onOffline(ConnectionSession source) {
        if (source == session.get()) {
            Analytics.getInstance().post(new Event(EventType.CM_OFFLINE));
        }
    }

    void onOnline() {
        // This takes no source. It reports online only when the current session is connected at
        // the time of the call.
        ConnectionSession connection = session.get();
        if (connection != null && connection.isConnected()) {
            Analytics.getInstance().post(new Event(EventType.CM_ONLINE));
        }
    }

    void onDisconnected(ConnectionSession source) {
        // Only the current session's disconnect stops the service. A replaced session
        // disconnecting is ignored.
        if (source == session.get()) {
            Analytics.getInstance().post(new Event(EventType.CM_DISCONNECTED));
            stopSelf();
        }
    }

    // sends the request that was kept while the connection was down
    void sendPendingRequest() {
        ConnectionSession connection = session.get();
        if (connection != null && connection.isConnected() && pendingRequest != null) {
            // The kept packet is rebuilt through the factory before sending, and it is cleared
            // only after send() has been called. While there is no connected session it stays
            // kept.
            pendingRequest = packetFactory.rebuild(pendingRequest);
            PacketListener listener = packetListener.get();
            if (listener != null) {
                // The listener sees the rebuilt packet, which is the one actually sent, not the
                // packet that was stored.
                listener.onSent(pendingRequest);
            }
            connection.send(pendingRequest, false);
            pendingRequest = null;
        }
    }

    void onUnavailable(ConnectionSession source) {
        // As with disconnects, only the current session's unavailability stops the service.
        if (source == session.get()) {
            Analytics.getInstance().post(new Event(EventType.CM_UNAVAILABLE));
            stopSelf();
        }
    }

    private void initComponents() {
        AppInfo appInfo = new AppInfo(this);
        PlatformInfo platformInfo = new PlatformInfo(this);
        NetworkInfo networkInfo = new NetworkInfo(this);
        DeviceState deviceState = new DeviceState(this);
        WatchDevice watch = new WatchDevice(this);
        // Replaced on every call, including the re-initialisation before each reconnect, so the
        // static always follows the latest factory.
        CM.deviceInfo = StateStore.create(this);

        Analytics.getInstance().post(new Event(EventType.ENABLE_GPS));

        packetFactory = new ConnectionPacket(
                this,
                appInfo,
                platformInfo,
                deviceInfo,
                networkInfo,
                deviceState,
                hostConfig,
                watch);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused. The service is driven only through start intents and broadcast
        // actions.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These statics stay empty until the first onCreate, so error events posted earlier carry
        // an empty message.
        cmHtml = getString(R.string.CMHTML);
        connectivityLostMessage = getString(R.string.connectivity_lost);

        // Loaded before initComponents because the packet factory is built with this config.
        hostConfig = ConnectionHandler.load(this);

        initComponents();

        packetListener.set(new PacketListener((FNBApp) this.getApplication()));

        // handleAction only ever sees action types registered here. A new case in its switch needs
        // a matching registration, and the receiver is removed again in onDestroy.
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_CANCEL));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_REQUEST));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_SUBMIT));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_ACTIVATE));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_BACKGROUND));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_FOREGROUND));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_EVENT));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_PONG));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_GCM_REGISTERED));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_PUSH_ACK));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_GEOFENCE_TRIGGER));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_BEACON_TRIGGER));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_UIREQUEST));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_JAILBREAK));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_REGISTER_CONFIRM));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_TOKEN_CONFIRM));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_MAINTENANCE_CONFIRM));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_SECURITY_CONFIRM));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_PURGE_CONFIRM));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_PURGE_TOKENS_CONFIRM));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_TOKEN_REPLENISH));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_TOKEN_REPLENISH_ACK));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_SECURITY_PASSCODE));
        StringUtils.register(this, this.receiver, new Action$Filter(ActionType.CM_HCE_GET_LOGS_RESPONSE));

        // A new service instance starts as unreachable with nothing kept, so requests before the
        // first connection report error 999.
        hostReachable = false;
        pendingRequest = null;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared first, so no onSent or onReceived notifications are delivered
        // while the service is being torn down.
        packetListener.set(null);

        Analytics analytics = Analytics.getInstance();

        StringUtils.unregister(this.receiver);

        // The ping task is cleared and cancelled before the session goes away, so onPingDue
        // ignores any tick that is still in flight.
        PingTask previousPing = pingTask.getAndSet(null);
        if (previousPing != null)
            previousPing.cancel();

        // Clearing the reference makes any later callback from this session fail the
        // current-session checks. A logoff is sent only when a session was still set.
        ConnectionSession connection = session.getAndSet(null);
        Packet logoff = packetFactory.build("fester.auth.logoff", new Entity[0]);
        if (connection != null)
            connection.send(logoff, true);

        analytics.post(new Event(EventType.CM_DISCONNECTED));

        if (packetFactory.monitor != null)
            packetFactory.monitor.stop();

        hostReachable = false;
        pendingRequest = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts the service. It is answered with
        // START_NOT_STICKY so no further restart is requested.
        if (intent != null) {
            ConnectionSession connection = session.get();

            String pendingType = "fester.ui.get";
            String pendingUiId = "ui.start";
            String pendingParentId = "";
            String pendingEvent = null;

            // Integer.MAX_VALUE is what the connect task receives when the intent carries no
            // command extra.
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

            if (pendingWatchRequested) {
                pendingWatchDevice = intent.getParcelableExtra("watchdevice");
                pendingWatchData = intent.getParcelableExtra("watchdata");
            }
            // Extras replace the defaults only when they are non-empty, so an empty uiid still
            // means ui.start and an empty parent still means "".
            if (!StringUtils.isEmpty(intent.getStringExtra("uiid")))
                pendingUiId = intent.getStringExtra("uiid");
            if (!StringUtils.isEmpty(intent.getStringExtra("parent")))
                pendingParentId = intent.getStringExtra("parent");

            // An existing session plus a watch request reuses that session as-is, without
            // reloading the host config or reading the other extras.
            if (connection != null && pendingWatchRequested) {
                this.sendUiRequest(pendingWatchRequested, pendingWatchDevice, pendingWatchData, null, pendingUiId, pendingParentId);
            } else {
                hostConfig = ConnectionHandler.load(this);

                if (!StringUtils.isEmpty(intent.getStringExtra("type")))
                    pendingType = intent.getStringExtra("type");
                if (!StringUtils.isEmpty(intent.getStringExtra("event")))
                    pendingEvent = intent.getStringExtra("event");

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

                String host = hostConfig.host;
                int port = hostConfig.port;

                // This is a reuse only when the reloaded config names the same host and port as
                // the live session. Any change reconnects. hostConfig.host must be non-null here,
                // because it is compared with equals().
                if (connection != null && connection.host != null && host.equals(connection.host) && port == connection.port) {
                    this.sendUiGet(connection, pendingUiId, pendingParentId, null, pendingWatchRequested, pendingWatchDevice, pendingWatchData);
                } else {
                    // Rebuilt after the config reload above, because ConnectionPacket keeps the
                    // hostConfig it was built with. A session that is already running keeps the
                    // factory it was created with.
                    this.initComponents();
                    ConnectTask connectTask = new ConnectTask(this, host, port, pendingWatchRequested, pendingWatchDevice, pendingWatchData, pendingType, pendingUiId, pendingParentId, pendingEvent, pendingCommand, pendingUuid, pendingMajor, pendingMinor, pendingTokenKey, pendingReplenishRequest);
                    // The connect work runs on its own new thread rather than on executor, so
                    // onStartCommand returns at once.
                    CancelNotifyTask.threadFactory().newThread(connectTask).start();
                }
            }

            // START_STICKY is only requested for starts that actually carried an intent.
            return Service.START_STICKY;
        } else {
            return Service.START_NOT_STICKY;
        }

    }
}
