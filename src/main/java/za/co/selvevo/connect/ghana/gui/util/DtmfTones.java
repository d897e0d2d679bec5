/*
 * Holds one static lookup table, filled once when the class loads, from a key's label to the
 * ToneGenerator constant for its tone; the private constructor keeps the class from being
 * instantiated.
 */
package za.co.selvevo.connect.ghana.gui.util;

import android.media.ToneGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * The DTMF tone (a ToneGenerator tone) that each keypad key plays, by the key's digit.
 */
public final class DtmfTones {

    public static final Map<String, Integer> digitTones = new HashMap<String, Integer>();

    static {
        digitTones.put("0", ToneGenerator.TONE_DTMF_0);
        digitTones.put("1", ToneGenerator.TONE_DTMF_1);
        digitTones.put("2", ToneGenerator.TONE_DTMF_2);
        digitTones.put("3", ToneGenerator.TONE_DTMF_3);
        digitTones.put("4", ToneGenerator.TONE_DTMF_4);
        digitTones.put("5", ToneGenerator.TONE_DTMF_5);
        digitTones.put("6", ToneGenerator.TONE_DTMF_6);
        digitTones.put("7", ToneGenerator.TONE_DTMF_7);
        digitTones.put("8", ToneGenerator.TONE_DTMF_8);
        digitTones.put("9", ToneGenerator.TONE_DTMF_9);
        // Star and hash use the S and P tone constants; any other label, such as "A", has no
        // entry, and get returns null for it.
        digitTones.put("*", ToneGenerator.TONE_DTMF_S);
        digitTones.put("#", ToneGenerator.TONE_DTMF_P);
    }

    private DtmfTones() {
    }
}
