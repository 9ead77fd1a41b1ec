// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model, Google Play services), which
// can't be had here: the served play-services-maps never gets a map under Robolectric. A marker the
// stand-in GoogleMap keeps until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> shapes;
    private LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options, List<Object> shapes) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.shapes = shapes;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        shapes.remove(this);
    }
}
