package fnb.protocol;

/**
 * A request the client sent: its method, its tag and what it asked for (the id of its key).
 */
public class Request {

    public final String method;
    public final String tag;
    public final String content;

    public Request(String method, String tag, String content) {
        this.method = method;
        this.tag = tag;
        this.content = content;
    }
}
