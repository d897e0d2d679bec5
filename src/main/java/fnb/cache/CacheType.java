package fnb.cache;

/**
 * The kinds of server data kept on the device, one store each.
 */
public enum CacheType {
    DATA,
    ICONS,
    ACCOUNTS,
    SETTINGS,
    GEOFENCES,
    BEACONFENCES,
    BEACONRANGES
}
