package za.co.selvevo.connect.ghana.gui.widget.graph;

/**
 * What the graph's screen shows while the graph loads and draws: progress, the graph, or no data.
 */
public interface GraphCallback {

    void showProgress();

    void hideProgress();

    void showNoData();

    void showGraph();
}
