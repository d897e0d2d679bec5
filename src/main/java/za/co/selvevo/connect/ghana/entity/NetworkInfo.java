package za.co.selvevo.connect.ghana.entity;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The network a request goes out on: its type name, or "none".
 */
public class NetworkInfo extends BaseEntity {

    public NetworkInfo(Context context) {
        super("network");
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        fields.put("type", active == null ? "none" : String.valueOf(active.getTypeName()).toLowerCase());
    }
}
