package za.co.selvevo.connect.ghana.push;

import android.content.Context;
import android.os.AsyncTask;

import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;

/**
 * Acknowledges a pushed message: asks CM to send the ack request (type) for the message (parent).
 */
final class AckTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String parent;
    private final String type;

    AckTask(Context context, String parent, String type) {
        this.context = context;
        this.parent = parent;
        this.type = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        context.sendBroadcast(new Action(ActionNames.CM_PUSH_ACK).withExtra("type", type).withExtra("parent", parent));
        return null;
    }
}
