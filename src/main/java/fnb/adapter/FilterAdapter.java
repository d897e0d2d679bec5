package fnb.adapter;

/**
 * An adapter whose rows a typed filter narrows; the filter may be set from any thread.
 */
public interface FilterAdapter {

    void setFilter(String filter);
}
