package fnb.adapter;

/**
 * The screen that shows an adapter's rows: it lays its list out for the adapter as the rows change.
 */
public interface FormSource {

    void updateListMargin(ConversationAdapter adapter);
}
