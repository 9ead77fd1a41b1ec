// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, Google Play services), which
// can't be had here: the served play-services-maps never gets a map under Robolectric. A camera move
// made by CameraUpdateFactory: a new target and/or zoom, or a box to fit into the map's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this move; viewWidth/viewHeight are the map's size, used when none was given. */
    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
        if (bounds != null) {
            int w = (width > 0 ? width : viewWidth) - 2 * padding;
            int h = (height > 0 ? height : viewHeight) - 2 * padding;
            // web mercator: the world is 256 * 2^zoom pixels wide
            double spanX = Math.max(GoogleMap.worldX(bounds.northeast.longitude) - GoogleMap.worldX(bounds.southwest.longitude), 1e-9);
            double spanY = Math.max(GoogleMap.worldY(bounds.southwest.latitude) - GoogleMap.worldY(bounds.northeast.latitude), 1e-9);
            double fit = Math.min(Math.max(w, 1) / (256 * spanX), Math.max(h, 1) / (256 * spanY));
            return new CameraPosition(bounds.getCenter(), (float) (Math.log(fit) / Math.log(2)));
        }
        return new CameraPosition(target != null ? target : current.target, Float.isNaN(zoom) ? current.zoom : zoom);
    }
}
