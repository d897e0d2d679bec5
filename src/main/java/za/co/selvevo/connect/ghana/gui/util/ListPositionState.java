package za.co.selvevo.connect.ghana.gui.util;

/**
 * Where a screen's list was left: the position and top offset shown, the parent it showed and
 * the search typed for it.
 */
public class ListPositionState {

    private int position;
    private int top;
    private String parent = "";
    private String search = "";

    public void save(int position, int top) {
        this.position = position;
        this.top = top;
    }

    public void clear() {
        save(0, 0);
    }

    public int getPosition() {
        return position;
    }

    public int getTop() {
        return top;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setSearchQuery(String search) {
        this.search = search;
    }
}
