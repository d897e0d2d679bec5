/*
 * Maps the intent to an ActionNames constant and passes that action's one int extra to the
 * matching PhoneService setter. Any other action is ignored, including one that matches no
 * constant, for which fromMessage gives null.
 */
package za.co.selvevo.connect.ghana.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import za.co.selvevo.connect.ghana.util.ActionNames;

/**
 * Applies the settings screen's codec and jitter buffer and the call screen's microphone level
 * to the current call.
 */
class PhoneSettingsReceiver extends BroadcastReceiver {
    private final PhoneService service;

    PhoneSettingsReceiver(PhoneService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ActionNames action = ActionNames.fromMessage(intent);
        if (action == ActionNames.AUDIO_CODEC) {
            // A missing "codec" extra falls back to GSM's code, 2.
            service.changeCodec(intent.getIntExtra("codec", AudioCodec.GSM.code));
        } else if (action == ActionNames.AUDIO_JITTERBUFFER) {
            // A missing "jitterbuffer" extra passes 5.
            service.setJitterBuffer(intent.getIntExtra("jitterbuffer", 5));
        } else if (action == ActionNames.AUDIO_MIC_VOLUME) {
            // A missing "level" extra passes 5.
            service.setMicVolume(intent.getIntExtra("level", 5));
        }
    }
}
