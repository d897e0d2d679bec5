package za.co.selvevo.connect.ghana.gui.widget.graph;

/**
 * Told each time the graph image has been drawn again.
 */
public interface GraphListener {

    void onRefresh();
}
