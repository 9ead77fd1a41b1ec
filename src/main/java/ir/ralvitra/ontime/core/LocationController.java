/*
 * Wraps the platform LocationManager for a single listener. requestLocation picks the best enabled
 * provider for fine, high-accuracy criteria and registers this object for updates. Each fix is
 * forwarded to the one LocationInterface held, and stopUsingGPS unregisters it and clears it.
 * While a callback is held, further requestLocation calls are ignored, so one caller must stop
 * before another can subscribe. getInstance keeps one shared controller, built from the first
 * context passed.
 */
package ir.ralvitra.ontime.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationController implements LocationListener {

    private static LocationController instance;
    private LocationManager locationManager;
    /**
     * Minimum interval and distance between updates; the platform may deliver them less often.
     */
    private static final long MIN_TIME_UPDATES = 5000; // 5 seconds
    private static final long MIN_DISTANCE_UPDATES = 10; // 10 meters
    private LocationInterface locationInterface;

    public LocationController(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationController getInstance(Context context) {
        if(instance == null) {
            instance = new LocationController(context);
        }
        return instance;
    }


    /**
     * Ignored while another callback is registered: the new callback is dropped, not queued.
     */
    public void requestLocation(LocationInterface locationInterface) {
        if(this.locationInterface == null) {
            this.locationInterface = locationInterface;
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

            // With enabledOnly true this returns null when no enabled provider matches. A null
            // provider makes requestLocationUpdates throw IllegalArgumentException, which is
            // caught below together with the SecurityException raised without location permission.
            String provider = locationManager.getBestProvider(criteria, true);
            try {
                // Callbacks run on the calling thread's Looper, so this must be called from a
                // thread that has one, such as the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this, Looper.myLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
                // Cleared only after removeUpdates succeeds, so a later requestLocation can
                // register again.
                locationInterface = null;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        if(locationInterface != null) {
            locationInterface.onUpdate(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Lets callers check whether a subscription is active before they request one.
     */
    public boolean hasLocationInterface(){
        return locationInterface != null;
    }

    public interface LocationInterface {
        void onUpdate(Location location);
    }


}
