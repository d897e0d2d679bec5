package za.co.selvevo.connect.ghana.voip;

import android.util.Log;

import fnb.voip.CallInfo;
import fnb.voip.VoipCall;

/**
 * Takes a VoIP stack's call events and hands them to PhoneService. The stack calls it on its
 * own threads.
 */
public class PhoneListener {
    private static final String TAG = PhoneListener.class.getSimpleName();

    private final PhoneService service;
    private final String protocol;

    public PhoneListener(PhoneService service, String protocol) {
        this.service = service;
        this.protocol = protocol;
    }

    /**
     * The peer rings in.
     */
    public void onIncoming(VoipCall call, CallInfo info) {
        Log.d(TAG, protocol + " incoming call");
        service.onIncomingCall(call, info);
    }

    /**
     * A dialled call rings at the peer: the caller hears the ring-back tone.
     */
    public void onRinging(VoipCall call, CallInfo info) {
        service.playRingout();
    }

    public void onAnswered(VoipCall call, CallInfo info) {
        service.stopRingout();
        service.onCallAnswered(call, info);
    }

    /**
     * The peer turns a dialled call down.
     */
    public void onRejected(VoipCall call, CallInfo info) {
        service.stopRingout();
        service.rejectOutgoing(call, info);
    }

    /**
     * The call is over, whichever side ended it.
     */
    public void onHangup(VoipCall call, CallInfo info) {
        Log.d(TAG, protocol + " call ended");
        service.endCall(call, info);
    }

    /**
     * The round trip to the server, in milliseconds.
     */
    public void onLatency(int latency) {
        service.reportLatency(latency);
    }
}
