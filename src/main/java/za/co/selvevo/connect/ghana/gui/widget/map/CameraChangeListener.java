/*
 * Tracks the map picker's centre as the camera moves. On each camera change it copies the new
 * target into the picker's latitude and longitude, starts an address lookup for those coordinates,
 * and tags the picker's root view with the key and a "lat,lng" value. The picker's rootView must
 * already be set by createView before any camera move arrives.
 */
package za.co.selvevo.connect.ghana.gui.widget.map;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import za.co.selvevo.connect.ghana.R;

final class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
  final MapPickerWidget mapPicker;
  final Activity activity;

  CameraChangeListener(MapPickerWidget mapPicker, Activity activity) {
    this.mapPicker = mapPicker;
    this.activity = activity;
  }

  @Override
  public final void onCameraChange(CameraPosition cameraPosition) {
    LatLng latLng = cameraPosition.target;
    mapPicker.latitude = latLng.latitude;
    mapPicker.longitude = latLng.longitude;
    // A fresh task is built for every camera change, so several lookups can be running during a
    // quick pan.
    AddressLookupTask task = new AddressLookupTask(activity, mapPicker);
    task.execute(mapPicker.latitude, mapPicker.longitude);
    // Both tags are overwritten on each move, so the root view always holds the latest centre.
    mapPicker.rootView.setTag(R.string.KEY, mapPicker.key);
    // %s on a double gives Double.toString, e.g. "-26.1,28.05", which COORDINATE_PATTERN parses
    // back; tiny values become "1.0E-5" and do not match.
    mapPicker.rootView.setTag(R.string.VALUE, String.format("%s,%s", mapPicker.latitude, mapPicker.longitude));
  }
}
