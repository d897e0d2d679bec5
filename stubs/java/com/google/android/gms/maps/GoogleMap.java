/*
 * Stand-in for the Google Maps API's map (play-services-maps; the old API with
 * SupportMapFragment.getMap() is not served, and there are no map tiles here). It keeps the camera
 * and tells its listener of each move; a run plays the user's drag with dragTo.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener cameraListener;

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The user drags the map so that the target is at its centre.
     */
    public void dragTo(LatLng target) {
        moveCamera(CameraUpdateFactory.newLatLngZoom(target, camera.zoom));
    }
}
