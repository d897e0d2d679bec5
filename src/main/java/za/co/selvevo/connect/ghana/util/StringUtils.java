package za.co.selvevo.connect.ghana.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
