// Stand-in for Google Maps' MapView (com.google.android.gms.maps, Google Play services), which
// can't be had here: under Robolectric the served MapView never calls onMapReady (no Google Play
// services). A plain view in a map colour, drawing no tiles; getMapAsync hands over the stand-in
// GoogleMap on the main looper; a tap on it goes to the map's click listener at the point under it.
// Host's part (not in the real API): getMap() returns the map, e.g. to deliver a tap with
// getMap().performClick(latLng).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Host's part: the map shown in this view. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            map.performClick(map.fromScreen(event.getX(), event.getY()));
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
