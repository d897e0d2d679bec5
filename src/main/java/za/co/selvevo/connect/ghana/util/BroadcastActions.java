/*
 * Names the events the app broadcasts, each constant holding the intent action string used for it,
 * and turns a received intent back into its constant. fromMessage takes the intent's action and
 * scans the constants in declaration order, returning the first one whose string is equal, or null
 * when the intent is null or nothing matches.
 */
package za.co.selvevo.connect.ghana.util;

import android.content.Intent;

/**
 * Enumeration of events, keyed by their event strings.
 */
public enum BroadcastActions {
    /**
     * Each string is compared with String.equals, so it must match the sender's action exactly,
     * including case.
     */
    CM_FAILED("za.co.selvevo.connect.ghana.event.cm.failed"),
    CM_CONNECTING("za.co.selvevo.connect.ghana.event.cm.connecting"),
    CM_DISCONNECTED("za.co.selvevo.connect.ghana.event.cm.disconnected"),
    CM_ONLINE("za.co.selvevo.connect.ghana.event.cm.online"),
    CM_OFFLINE("za.co.selvevo.connect.ghana.event.cm.offline"),
    CM_LOGGEDOFF("za.co.selvevo.connect.ghana.event.cm.logoff"),
    CM_ERROR("za.co.selvevo.connect.ghana.event.cm.error"),
    CM_UNAVAILABLE("za.co.selvevo.connect.ghana.event.cm.unavailabe"),
    CM_RECEIVED("za.co.selvevo.connect.ghana.event.cm.received"),

    DM_UPDATED("za.co.selvevo.connect.ghana.event.dm.updated"),
    DM_ERROR("za.co.selvevo.connect.ghana.event.dm.error"),

    UIM_UPDATED("za.co.selvevo.connect.ghana.event.uim.updated"),
    UIM_TABS("za.co.selvevo.connect.ghana.event.uim.tabs"),
    UIM_NORESPONSE("za.co.selvevo.connect.ghana.event.uim.noresponse"),

    /**
     * ImageCache returns this event after it stores or deletes an icon, with the icon's id in the
     * extra "id".
     */
    IMAGES_UPDATED("za.co.selvevo.connect.ghana.event.images.updated"),
    SOUNDS_UPDATED("za.co.selvevo.connect.ghana.event.sounds.updated"),
    MEDIA_UPDATED("za.co.selvevo.connect.ghana.event.media.updated"),

    NM_START("za.co.selvevo.connect.ghana.event.start"),
    NM_TOUCHED("za.co.selvevo.connect.ghana.event.touched"),
    NM_BACKGROUND("za.co.selvevo.connect.ghana.event.background"),
    NM_FOREGROUND("za.co.selvevo.connect.ghana.event.foreground"),
    NM_RECEIVED("za.co.selvevo.connect.ghana.event.received"),
    NM_ANIMATED("za.co.selvevo.connect.ghana.event.animated"),
    PHONE_INCOMING("za.co.selvevo.connect.ghana.phone.incoming"),
    PHONE_REJECTED("za.co.selvevo.connect.ghana.phone.rejected"),
    PHONE_ANSWERED("za.co.selvevo.connect.ghana.phone.answered"),
    PHONE_HUNGUP("za.co.selvevo.connect.ghana.phone.hungup"),
    PHONE_QUALITY("za.co.selvevo.connect.ghana.phone.quality"),
    CALL_QUALITY("za.co.selvevo.connect.ghana.phone.quality"),
    PHONE_STOPPED("za.co.selvevo.connect.ghana.phone.stopped"),
    PHONE_RESET("za.co.selvevo.connect.ghana.phone.reset"),
    ENABLE_GPS("za.co.selvevo.connect.ghana.gps.enable"),
    DISABLE_GPS("za.co.selvevo.connect.ghana.gps.disable"),
    LOCATION_UPDATED("za.co.selvevo.connect.ghana.location.updated"),
    JAIL_BREAK_CHECK("za.co.selvevo.connect.ghana.event.jailbreak"),
    CT_NO_MATCH("za.co.selvevo.connect.ghana.event.contacts.filter.nomatch"),
    CT_FOUND_MATCH("za.co.selvevo.connect.ghana.event.contacts.filter.math"),

    HCEM_TRANSACTION_COMPLETED("za.co.selvevo.connect.ghana.event.hcem.transaction.completed");
    
    /**
     * This is the string senders broadcast. fromMessage compares it against the intent's action.
     */
    public final String action;

    BroadcastActions(String action) {
        this.action = action;
    }

    /**
     * Returns null when the intent is null or its action equals no constant's string. When two
     * constants hold equal strings, the earlier one in declaration order is returned, so the later
     * one never comes back from this method.
     */
    public static BroadcastActions fromMessage(Intent message) {
        if (message != null) {
            String action = message.getAction();
            // values() builds a new copy of the constants on each call, so each lookup allocates
            // and, in the worst case, compares against every constant.
            for (BroadcastActions type : values()) {
                if (action.equals(type.action)) {
                    return type;
                }
            }
        }
        return null;
    }
}
