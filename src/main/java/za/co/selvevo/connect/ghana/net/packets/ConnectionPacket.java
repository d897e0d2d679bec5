package za.co.selvevo.connect.ghana.net.packets;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import fnb.config.ConnectionHandler;
import fnb.state.StateListener;
import za.co.selvevo.connect.ghana.cache.elements.MoreData;
import za.co.selvevo.connect.ghana.entity.AppInfo;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.DeviceState;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.NetworkInfo;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.PlatformInfo;
import za.co.selvevo.connect.ghana.entity.WatchData;
import za.co.selvevo.connect.ghana.entity.WatchDevice;

/**
 * Builds the frames CM sends. Every request carries the app, platform, network, device and
 * location elements first, and gets the next id of this factory.
 */
public class ConnectionPacket {

    /**
     * Follows the stored location while the factory is in use; CM stops it when it goes.
     */
    public final StateListener monitor;
    private final List<BaseEntity> header;
    private final WatchDevice watch;
    private final AtomicInteger ids = new AtomicInteger();

    public ConnectionPacket(Context context, AppInfo appInfo, PlatformInfo platformInfo, StateListener location,
            NetworkInfo networkInfo, DeviceState deviceState, ConnectionHandler hostConfig, WatchDevice watch) {
        this.monitor = location;
        this.header = Arrays.<BaseEntity>asList(appInfo, platformInfo, networkInfo, deviceState, location);
        this.watch = watch;
    }

    public static ClientPacket buildPing() {
        return new ClientPacket("event", "type", "ping");
    }

    public ClientPacket buildPong() {
        return new ClientPacket("event", "type", "pong");
    }

    public ClientPacket buildEvent(String type, String key, String value) {
        return new ClientPacket("event", "type", type, "key", key, "value", value);
    }

    public Packet build(String type, BaseEntity[] entities) {
        return build(type, false, entities);
    }

    public Packet build(String type, boolean signed, BaseEntity[] entities) {
        return build(type, false, null, null, signed, null, null, null, entities);
    }

    public Packet build(String type, boolean watchRequested, WatchDevice device, WatchData data, boolean signed,
            BaseEntity[] entities) {
        return build(type, watchRequested, device, data, signed, null, null, null, entities);
    }

    public Packet build(String type, boolean watchRequested, WatchDevice device, WatchData data, boolean signed,
            Key key, Parent parent, BaseEntity[] entities) {
        return build(type, watchRequested, device, data, signed, null, key, parent, entities);
    }

    public Packet build(String type, boolean watchRequested, WatchDevice device, WatchData data, boolean signed,
            String tag, Key key, Parent parent, MoreData moreData) {
        return build(type, watchRequested, device, data, signed, tag, key, parent, new BaseEntity[]{moreData});
    }

    /**
     * The watch (this factory's own when none is given) and its data go first when a watch asked,
     * then the key, the parent and the entities; null slots are left out.
     */
    public Packet build(String type, boolean watchRequested, WatchDevice device, WatchData data, boolean signed,
            String tag, Key key, Parent parent, BaseEntity[] entities) {
        List<BaseEntity> list = new ArrayList<BaseEntity>();
        if (watchRequested) {
            list.add(device != null ? device : watch);
            list.add(data);
        }
        list.add(key);
        list.add(parent);
        list.addAll(Arrays.asList(entities));
        list.removeAll(Arrays.asList((BaseEntity) null));
        return new Packet(String.valueOf(ids.incrementAndGet()), type, signed, tag, header, list);
    }

    /**
     * The same request under a new id of this factory.
     */
    public Packet rebuild(Packet packet) {
        return new Packet(String.valueOf(ids.incrementAndGet()), packet.type, packet.signed, packet.requestTag,
                header, packet.entities);
    }
}
