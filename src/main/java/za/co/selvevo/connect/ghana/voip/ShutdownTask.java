package za.co.selvevo.connect.ghana.voip;

import fnb.voip.VoipCall;

/**
 * Closes an account the service has let go of (on destroy or reset): stops the ringtone, hangs
 * up the call in progress and unregisters.
 */
class ShutdownTask implements Runnable {
    private final PhoneService service;
    private final VoipCall call;

    ShutdownTask(PhoneService service, VoipCall call) {
        this.service = service;
        this.call = call;
    }

    @Override
    public void run() {
        PhoneService.stopRingtone(service.ringtone);
        call.hangup(service.currentCallInfo.getAndSet(null));
        call.unregister();
    }
}
