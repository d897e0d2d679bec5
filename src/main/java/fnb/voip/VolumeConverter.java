package fnb.voip;

import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Reads the microphone level (0..10, the call screen's slider) from the server's
 * "microphone.volume" property.
 */
public final class VolumeConverter {

    /**
     * The slider's midpoint, used when the property is missing or not a number.
     */
    static final int DEFAULT_LEVEL = 5;

    private VolumeConverter() {
    }

    public static int parseLevel(String value) {
        return StringUtils.parseIntOrDefault(value, DEFAULT_LEVEL);
    }
}
