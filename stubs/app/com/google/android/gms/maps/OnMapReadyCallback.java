// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps, Google Play services),
// which can't be had here: the served play-services-maps never gets a map under Robolectric.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
