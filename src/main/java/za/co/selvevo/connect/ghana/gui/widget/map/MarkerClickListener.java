package za.co.selvevo.connect.ghana.gui.widget.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A tap on the map's marker submits the picked position, when the picker allows it.
 */
final class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    private final MapPickerWidget picker;

    MarkerClickListener(MapPickerWidget picker) {
        this.picker = picker;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (picker.canSubmit()) {
            picker.onSubmit(null, picker.rootView);
        }
        return true;
    }
}
