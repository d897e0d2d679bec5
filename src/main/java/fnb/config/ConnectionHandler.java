package fnb.config;

import android.content.Context;
import android.content.SharedPreferences;

import za.co.selvevo.connect.ghana.R;

/**
 * Where CM's server is: the "connection" settings host, port and name, which default to the
 * server_host, server_port and server_name resources.
 */
public class ConnectionHandler {

    public final String host;
    public final int port;
    public final String name;

    private ConnectionHandler(String host, int port, String name) {
        this.host = host;
        this.port = port;
        this.name = name;
    }

    public static ConnectionHandler load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("connection", Context.MODE_PRIVATE);
        return new ConnectionHandler(
                settings.getString("host", context.getString(R.string.server_host)),
                settings.getInt("port", context.getResources().getInteger(R.integer.server_port)),
                settings.getString("name", context.getString(R.string.server_name)));
    }
}
