/*
 * Stand-in (stubs/) for the IAX2 call library, which does not run here: a StandInVoipCall that
 * starts with the codec, jitter buffer and microphone level it is given.
 */
package fnb.voip;

import fnb.audio.AudioDevice;
import za.co.selvevo.connect.ghana.voip.PhoneListener;

public class IaxVoipCall extends StandInVoipCall {

    public IaxVoipCall(String host, int port, String username, String password, AudioDevice audioDevice,
            int codec, int jitterBuffer, int micVolume, PhoneListener listener) {
        super(host, port, username, password, listener);
        setCodec(codec);
        setJitterBuffer(jitterBuffer);
        setMicVolume(micVolume);
    }
}
