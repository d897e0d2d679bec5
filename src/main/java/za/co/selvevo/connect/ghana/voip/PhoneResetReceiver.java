package za.co.selvevo.connect.ghana.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fnb.voip.VoipCall;

/**
 * PHONE_RESET (the connect number was deleted): stops pinging and shuts the current account
 * down, so no call goes out or comes in on it until the next register.
 */
class PhoneResetReceiver extends BroadcastReceiver {
    private final PhoneService service;

    PhoneResetReceiver(PhoneService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.pingTimer != null) service.pingTimer.cancel();
        VoipCall call = service.currentCall.getAndSet(null);
        if (call != null) service.executor.submit(new ShutdownTask(service, call));
    }
}
