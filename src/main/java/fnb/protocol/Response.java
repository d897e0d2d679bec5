package fnb.protocol;

/**
 * The server's answer to a request: its method, its code (0 and 99 mean done, 96 that icons
 * changed) and its message.
 */
public class Response {

    private final String method;
    private final int code;
    private final String message;

    public Response(String method, int code, String message) {
        this.method = method;
        this.code = code;
        this.message = message;
    }

    public String getMethod() {
        return method;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
