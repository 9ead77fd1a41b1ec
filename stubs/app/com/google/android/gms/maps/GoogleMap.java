// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps, Google Play services), which
// can't be had here: the served play-services-maps never calls onMapReady under Robolectric.
// It draws no tiles; it keeps what is added (circles, markers, lines), the camera, the map type and
// the click listener.
// Host's part (not in the real API): performClick(LatLng) delivers a map tap to the click listener,
// as a tap on the MapView does; getShapes(type) lists what is on the map.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final List<Object> shapes = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener clickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, shapes);
        shapes.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shapes);
        shapes.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        shapes.add(polyline);
        return polyline;
    }

    public void clear() {
        shapes.clear();
    }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_NORMAL ? 0xFFE8E4DC : 0xFF8DA77A);
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        camera = new CameraPosition(camera.target, Math.max(zoom, camera.zoom));
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight());
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(21, next.zoom)));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** Host's part: a tap on the map at this point. */
    public void performClick(LatLng latLng) {
        if (clickListener != null)
            clickListener.onMapClick(latLng);
    }

    /** Host's part: what is on the map now, of the given kind (Circle, Marker or Polyline). */
    public <T> List<T> getShapes(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object shape : shapes)
            if (type.isInstance(shape))
                result.add(type.cast(shape));
        return result;
    }

    /** The point under pixel (x, y) of the map view, in web mercator around the camera. */
    LatLng fromScreen(float x, float y) {
        double size = 256 * Math.pow(2, camera.zoom);
        double worldX = worldX(camera.target.longitude) + (x - view.getWidth() / 2.0) / size;
        double worldY = worldY(camera.target.latitude) + (y - view.getHeight() / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))), worldX * 360 - 180);
    }

    /** Longitude as a fraction (0..1) of the world's width. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction (0..1, north to south) of the world's height. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
