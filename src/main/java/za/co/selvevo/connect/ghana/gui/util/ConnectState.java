/*
 * Writes a connect number's four fields to the private "connect" preferences and wipes them again;
 * apply lets each write finish in the background after the call returns.
 */
package za.co.selvevo.connect.ghana.gui.util;

import android.content.Context;

import za.co.selvevo.connect.ghana.entity.ConnectNumber;

/**
 * The connect number the server gave, kept in the "connect" preferences.
 */
public final class ConnectState {

    private ConnectState() {
    }

    public static void save(Context context, ConnectNumber number) {
        context.getSharedPreferences("connect", Context.MODE_PRIVATE).edit()
                .putString("number", number.number)
                .putString("password", number.password)
                .putString("ip", number.ip)
                .putInt("port", number.port)
                .apply();
    }

    /**
     * Drops every key in that file, not only the four that save writes.
     */
    public static void clear(Context context) {
        context.getSharedPreferences("connect", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
