package za.co.selvevo.connect.ghana.loc;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the Bluetooth radio for a beacon service: while it is off no beacon is seen, so the last
 * state of each region no longer holds and the first reading once it is back on is reported again.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {

    private final BeaconService service;

    BluetoothStateReceiver(BeaconService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            service.regionStates.clear();
        }
    }
}
