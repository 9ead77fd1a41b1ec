// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model, Google Play
// services), which can't be had here: the served play-services-maps never gets a map under
// Robolectric. Makes the marker images of the stand-in map.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
