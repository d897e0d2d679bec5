package za.co.selvevo.connect.ghana.gui.widget.graph;

/**
 * One point of a graph: a data record's date (or time) and value.
 */
public final class GraphPoint {

    public final String date;
    public final String value;

    /**
     * The record's id, parent and update time are not drawn.
     */
    public GraphPoint(final String id, final String parent, final String date, final String value, final long lastUpdated) {
        this.date = date;
        this.value = value;
    }
}
