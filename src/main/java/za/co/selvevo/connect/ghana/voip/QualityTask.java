package za.co.selvevo.connect.ghana.voip;

import java.util.TimerTask;

import fnb.voip.VoipCall;
import za.co.selvevo.connect.sip.PJSIP;

/**
 * Runs every 500 ms during an answered call: reports the call's latency, as the PJSIP stack
 * measures it for this call id, with PHONE_QUALITY.
 */
class QualityTask extends TimerTask {
    private final PhoneService service;
    private final int callId;

    QualityTask(PhoneService service, int callId) {
        this.service = service;
        this.callId = callId;
    }

    @Override
    public void run() {
        VoipCall call = service.currentCall.get();
        if (call instanceof PJSIP) {
            // A negative latency means the stack has no such call.
            int latency = ((PJSIP) call).getLatency(callId);
            if (latency >= 0) service.reportLatency(latency);
        }
    }
}
