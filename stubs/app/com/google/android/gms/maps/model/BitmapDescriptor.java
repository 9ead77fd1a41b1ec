// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model, Google Play
// services), which can't be had here: the served play-services-maps never gets a map under
// Robolectric. A marker image: the default pin in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
