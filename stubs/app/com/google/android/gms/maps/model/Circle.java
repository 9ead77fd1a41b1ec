// Stand-in for Google Maps' Circle (com.google.android.gms.maps.model, Google Play services), which
// can't be had here: the served play-services-maps never gets a map under Robolectric. A circle the
// stand-in GoogleMap keeps until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Object> shapes;
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options, List<Object> shapes) {
        this.center = options.center;
        this.radius = options.radius;
        this.shapes = shapes;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        shapes.remove(this);
    }
}
