package za.co.selvevo.connect.ghana.util;

/**
 * Attribute values read from server XML.
 */
public final class AttributeUtil {

    private AttributeUtil() {
    }

    /**
     * A missing value reads as "".
     */
    public static String normalizeValue(String value) {
        return StringUtils.nullToEmpty(value);
    }
}
