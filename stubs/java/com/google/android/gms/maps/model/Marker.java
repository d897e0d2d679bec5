/*
 * Stand-in for the Google Maps API's marker (see GoogleMap); the picker adds none.
 */
package com.google.android.gms.maps.model;

public final class Marker {
}
