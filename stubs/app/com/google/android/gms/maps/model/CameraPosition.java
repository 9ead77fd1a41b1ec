// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model, Google Play
// services), which can't be had here: the served play-services-maps never gets a map under
// Robolectric. Where the stand-in map looks: target and zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
