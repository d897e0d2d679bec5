package za.co.selvevo.connect.ghana.voip;

import fnb.voip.VoipCall;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * Follows the end of a call on the current account: silences the ringtone and ring-back, forgets
 * the call and broadcasts PHONE_HUNGUP, which closes the call screens. An account the service has
 * since let go of is ignored.
 */
class HangupTask implements Runnable {
    private final PhoneService service;
    private final VoipCall call;

    HangupTask(PhoneService service, VoipCall call) {
        this.service = service;
        this.call = call;
    }

    @Override
    public void run() {
        if (call == null || service.currentCall.get() != call) return;
        PhoneService.stopRingtone(service.ringtone);
        service.stopRingout();
        service.currentCallInfo.set(null);
        service.sendBroadcast(new Event(BroadcastActions.PHONE_HUNGUP));
    }
}
