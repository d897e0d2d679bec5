package za.co.selvevo.connect.ghana.util;

/**
 * The kinds of dialog DialogFactory makes, by the id an activity shows them under, with the
 * message a kind shows.
 */
public enum FetchMode {
    FETCH(1, "");

    public final int kind;
    public final String message;

    FetchMode(int kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    /**
     * The kind with the id, or null.
     */
    public static FetchMode fromKind(int kind) {
        for (FetchMode mode : values()) {
            if (mode.kind == kind) {
                return mode;
            }
        }
        return null;
    }
}
