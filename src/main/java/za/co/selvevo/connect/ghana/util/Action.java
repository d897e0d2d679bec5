package za.co.selvevo.connect.ghana.util;

import android.content.Intent;

public class Action extends Intent {

    public Action(ActionNames action) {
        super(action.action);
    }

    /**
     * Returns this, so extras can be chained.
     */
    public final Action withExtra(String name, String value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public Intent putExtra(String name, String value) {
        return withExtra(name, value);
    }
}
