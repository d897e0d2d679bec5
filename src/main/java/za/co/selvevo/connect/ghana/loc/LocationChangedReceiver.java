/*
 * Listens for location-change broadcasts and records the latest fix in the private "cache"
 * SharedPreferences. It stores the provider, the latitude and longitude, the accuracy and the fix
 * time, along with the current Wi-Fi SSID and the GSM cell id and area code. Each broadcast
 * overwrites the same keys, so only the most recent snapshot is kept.
 */
package za.co.selvevo.connect.ghana.loc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class LocationChangedReceiver extends BroadcastReceiver {

    // private member data

    private static final String TAG = LocationChangedReceiver.class.getSimpleName();

    // public methods

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            // Any failure drops the whole update. Because commit comes last, nothing is written
            // if, for example, reading the cell location throws.
            try {

                Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                // Broadcasts without a Location extra under KEY_LOCATION_CHANGED write nothing.
                if (location != null) {

                    SharedPreferences preferences = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
                    if (preferences != null) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString("location.provider", location.getProvider());
                        // Doubles are narrowed to float; for a value between 64 and 128 the float
                        // spacing is about 7.6e-6 degrees, under a metre at the equator.
                        editor.putFloat("location.latitude", (float) location.getLatitude());
                        editor.putFloat("location.longitude", (float) location.getLongitude());
                        // When there is no accuracy estimate, 0 is written, the same value as a
                        // reported accuracy of 0 m.
                        editor.putFloat("location.accuracy", location.hasAccuracy() ? location.getAccuracy() : 0);
                        // Location.getTime is milliseconds since the Unix epoch in UTC.
                        editor.putLong("location.timestamp", location.getTime());

                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        if (connectionInfo != null) {
                            editor.putString("location.wifi", connectionInfo.getSSID());
                        } else {
                            // An empty SSID is written when there is no connection info, so the
                            // key always exists after a commit.
                            editor.putString("location.wifi", "");
                        }

                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        CellLocation cellLocation = telephonyManager.getCellLocation();
                        // instanceof is false for null, so a missing cell location also takes the
                        // -1 branch.
                        GsmCellLocation gsmLocation = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
                        if (gsmLocation != null) {
                            editor.putInt("location.gsm.cid", gsmLocation.getCid());
                            editor.putInt("location.gsm.lac", gsmLocation.getLac());
                        } else {
                            // -1 marks that no GSM cell was available (none, or another kind).
                            editor.putInt("location.gsm.cid", -1);
                            editor.putInt("location.gsm.lac", -1);
                        }

                        // commit writes synchronously on the receiver thread; its boolean result
                        // is ignored.
                        editor.commit();
                    }
                }
            } catch (Throwable t) {
            }
        }
    }
}
