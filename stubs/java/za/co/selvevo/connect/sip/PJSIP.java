/*
 * Stand-in (stubs/) for the wrapper around the native PJSIP stack, which does not run here: a
 * StandInVoipCall whose calls are PJSIPCalls with ids, that says whether its link is secure and
 * measures a call's latency by id.
 */
package za.co.selvevo.connect.sip;

import android.content.Context;

import fnb.voip.CallInfo;
import fnb.voip.StandInVoipCall;
import za.co.selvevo.connect.ghana.voip.PhoneListener;

public class PJSIP extends StandInVoipCall {

    public PJSIP(Context context, String host, int port, String username, String password, PhoneListener listener) {
        super(host, port, username, password, listener);
    }

    @Override
    protected CallInfo newCall(int id, String number) {
        return new PJSIPCall(id, number);
    }

    /**
     * The link to the stand-in's server never leaves this process: it is secure while registered.
     */
    public boolean isSecure() {
        return isRegistered();
    }

    /**
     * The latency of the answered call with this id, or -1 when no such call is in progress.
     */
    public synchronized int getLatency(int callId) {
        return connected && ((PJSIPCall) call).getId() == callId ? LOCAL_LATENCY : -1;
    }
}
