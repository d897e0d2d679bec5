/*
 * Maps Android intent action strings to constants, one per action, so a receiver can work with an
 * enum instead of comparing raw strings. Each constant holds its full action string, and
 * fromMessage reads an intent's action and scans the constants in declaration order for the first
 * one whose string equals it.
 */
package za.co.selvevo.connect.ghana.util;

import android.content.Intent;

/**
 * Enumeration of the actions, keyed by their action strings.
 */
public enum ActionNames {
    /**
     * fromMessage compares with String.equals, so each string must match the sender's intent
     * action exactly, including case and every dot.
     */
    CM_CANCEL("za.co.selvevo.connect.ghana.action.cm.cancel"),
    CM_REQUEST("za.co.selvevo.connect.ghana.action.cm.request"),
    CM_SUBMIT("za.co.selvevo.connect.ghana.action.cm.submit"),
    CM_ACTIVATE("za.co.selvevo.connect.ghana.action.cm.activate"),
    CM_BACKGROUND("za.co.selvevo.connect.ghana.action.cm.background"),
    CM_FOREGROUND("za.co.selvevo.connect.ghana.action.cm.foreground"),
    CM_EVENT("za.co.selvevo.connect.ghana.action.cm.event"),
    CM_PONG("za.co.selvevo.connect.ghana.action.cm.pong"),
    CM_UIREQUEST("za.co.selvevo.connect.ghana.action.cm.request.ui"),
    CM_GCM_REGISTERED("za.co.selvevo.connect.ghana.gcm.registered"),
    CM_GCM_UNREGISTERED("za.co.selvevo.connect.ghana.gcm.unregistered"),
    CM_PUSH_ACK("za.co.selvevo.connect.ghana.push.ack"),
    CM_GEOFENCE_TRIGGER("za.co.selvevo.connect.ghana.action.cm.geofence.trigger"),
    CM_BEACON_TRIGGER("za.co.selvevo.connect.ghana.action.cm.beacon.trigger"),
    CM_JAILBREAK("za.co.selvevo.connect.ghana.action.cm.jailbreak"),

    CM_HCE_REGISTER_CONFIRM("za.co.selvevo.connect.ghana.action.cm.hce.register.confirm"),
    CM_HCE_TOKEN_CONFIRM("za.co.selvevo.connect.ghana.action.cm.hce.token.confirm"),
    CM_HCE_TOKEN_REPLENISH("za.co.selvevo.connect.ghana.action.cm.hce.token.replenish"),
    CM_HCE_TOKEN_REPLENISH_ACK("za.co.selvevo.connect.ghana.action.cm.hce.token.replenish.ack"),
    CM_HCE_MAINTENANCE_CONFIRM("za.co.selvevo.connect.ghana.action.cm.hce.maintanence.confirm"),
    CM_HCE_SECURITY_CONFIRM("za.co.selvevo.connect.ghana.action.cm.hce.security.confirm"),
    CM_HCE_SECURITY_PASSCODE("za.co.selvevo.connect.ghana.action.cm.hce.security.passcode"),
    CM_HCE_PURGE_CONFIRM("za.co.selvevo.connect.ghana.action.cm.hce.purge.confirm"),
    CM_HCE_PURGE_TOKENS_CONFIRM("za.co.selvevo.connect.ghana.action.cm.hce.purge.tokens.confirm"),
    CM_HCE_GET_LOGS_RESPONSE("za.co.selvevo.connect.ghana.action.cm.hce.get.logs.response"),

    AUDIO_CODEC("za.co.selvevo.connect.ghana.audio.codec"),
    AUDIO_JITTERBUFFER("za.co.selvevo.connect.ghana.audio.jitterbuffer"),
    AUDIO_MIC_VOLUME("za.co.selvevo.connect.ghana.audio.mic.volume");

    /**
     * Each action must be unique, or fromMessage only ever returns the first constant that has it.
     */
    final String action;

    ActionNames(String action) {
        this.action = action;
    }

    /**
     * Returns null when the message is null or when no constant's string equals its action, so
     * callers must handle null before switching on the result.
     */
    public static ActionNames fromMessage(Intent message) {
        if (message != null) {
            String action = message.getAction();
            // values() returns a fresh array of the constants on each call, so every lookup
            // allocates and, in the worst case, scans the whole list. Declaration order decides
            // the result, because the first equal string wins.
            for (ActionNames type : values()) {
                if (action.equals(type.action)) {
                    return type;
                }
            }
        }
        return null;
    }
}
