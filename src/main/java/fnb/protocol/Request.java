package fnb.protocol;

/**
 * A request the client sent: its tag and what it asked for (the id of its key).
 */
public class Request {

    public final String tag;
    public final String content;

    public Request(String tag, String content) {
        this.tag = tag;
        this.content = content;
    }
}
