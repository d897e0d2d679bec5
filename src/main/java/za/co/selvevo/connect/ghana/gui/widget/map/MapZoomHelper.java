package za.co.selvevo.connect.ghana.gui.widget.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * The zoom the picker opens at: street level for a position, the whole world for none (0,0).
 */
final class MapZoomHelper {

    private MapZoomHelper() {
    }

    static float getZoomLevel(GoogleMap map, LatLng position) {
        return position.latitude == 0 && position.longitude == 0 ? 2f : 16f;
    }
}
