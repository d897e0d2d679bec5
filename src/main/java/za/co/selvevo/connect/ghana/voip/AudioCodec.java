package za.co.selvevo.connect.ghana.voip;

import za.co.selvevo.connect.ghana.R;

/**
 * The call codecs the settings screen offers. code is the codec's IAX format bit, the value
 * stored under "codec" in the "settings" preferences and sent with AUDIO_CODEC; resId names it.
 */
public enum AudioCodec {
    GSM(2, R.string.GSM),
    ULAW(4, R.string.ULAW),
    ALAW(8, R.string.ALAW),
    G729(256, R.string.G729);

    public final int code;
    public final int resId;

    AudioCodec(int code, int resId) {
        this.code = code;
        this.resId = resId;
    }

    /**
     * The codec with this code, GSM for any other value.
     */
    static AudioCodec forValue(int code) {
        for (AudioCodec codec : values()) {
            if (codec.code == code) {
                return codec;
            }
        }
        return GSM;
    }
}
