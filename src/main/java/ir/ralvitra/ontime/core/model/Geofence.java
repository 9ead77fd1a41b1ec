/*
 * Sugar ORM row for one circular geofence of a device: a centre given by latitude and longitude,
 * and a radius. imei ties it to its device, and Device.save() saves it before the device row.
 */
package ir.ralvitra.ontime.core.model;

import com.orm.SugarRecord;

/**
 * A circular geofence of a device, cached with the device; radius is in metres.
 */
public class Geofence extends SugarRecord {
    /**
     * A separate field from the row id that SugarRecord assigns; it has its own setter.
     */
    private int geofenceid;
    private String imei;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * An int, so radii are whole metres; for example, 250 covers everything within 250 m of the
     * centre.
     */
    private int radius;

    public int getGeofenceid() {
        return geofenceid;
    }

    public void setGeofenceid(int geofenceid) {
        this.geofenceid = geofenceid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
