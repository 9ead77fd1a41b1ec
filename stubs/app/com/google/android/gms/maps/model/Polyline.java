// Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model, Google Play services),
// which can't be had here: the served play-services-maps never gets a map under Robolectric. A line
// the stand-in GoogleMap keeps until the map is cleared.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }
}
