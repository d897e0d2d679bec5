package za.co.selvevo.connect.ghana.util;

/**
 * What the process sets up before the application is created.
 */
public final class Startup {

    private Startup() {
    }

    /**
     * This version needs nothing set up before FNBZone's onCreate.
     */
    public static void init() {
    }
}
