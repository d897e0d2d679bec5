/*
 * Declares the calls the map picker's helper classes make back on it, such as showing a geocoded
 * address, or submitting when canSubmit allows it.
 */
package za.co.selvevo.connect.ghana.gui.widget.map;

import android.location.Address;
import android.view.View;

import za.co.selvevo.connect.ghana.entity.DataRecord;

/**
 * What the map picker's helpers call on it.
 */
interface ControlCallbacks {

    void showAddress(Address address);

    void resetLayout(View layout);

    void onValueChanged(View view, String value);

    void onSubmit(DataRecord record, View button);

    boolean canSubmit();
}
