package za.co.selvevo.connect.ghana.gui.widget.map;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;

/**
 * Looks up the address at a latitude and longitude with the platform's geocoder and shows it in
 * the picker's bubble; nothing is shown when no address is found.
 */
final class AddressLookupTask extends AsyncTask<Double, Void, Address> {
    private final Activity activity;
    private final MapPickerWidget picker;

    AddressLookupTask(Activity activity, MapPickerWidget picker) {
        this.activity = activity;
        this.picker = picker;
    }

    @Override
    protected Address doInBackground(Double... position) {
        try {
            List<Address> found = new Geocoder(activity).getFromLocation(position[0], position[1], 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        if (address != null) {
            picker.showAddress(address);
        }
    }
}
