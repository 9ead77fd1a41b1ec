/*
 * Sugar ORM row of a device's alert switches, cached with the device. Each boolean turns one kind
 * of alert on or off, and minvoltage and maxspeed are numeric limits kept beside them.
 * Device.save() saves this row before the device row. Every setter stores its value as given, with
 * no range check.
 */
package ir.ralvitra.ontime.core.model;

import com.orm.SugarRecord;

/**
 * Which alerts a device sends, cached with the device. minvoltage is in thousandths of a volt.
 */
public class DeviceNotif extends SugarRecord {
    /**
     * Has a setter but no getter in this class; it links the row to its device.
     */
    private String imei;
    /**
     * In thousandths of a volt, so 11.5 V is stored as 11500.0; as a double it can also hold
     * fractions.
     */
    private double minvoltage;
    private boolean lowvoltage;
    /**
     * A new DeviceNotif starts with this at 0 and every switch false, from Java's field defaults,
     * until it is set or loaded.
     */
    private int maxspeed;
    private boolean overspeed;
    private boolean towing;
    /**
     * The enter and exit switches are separate fields, so either one can be on alone.
     */
    private boolean geofenceenter;
    private boolean geofenceexit;
    private boolean duepms;
    private boolean engineon;
    private boolean engineoff;
    private boolean batterydisconnected;
    private boolean idling;
    private boolean alarmburglar;
    private boolean unplug;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public double getMinvoltage() {
        return minvoltage;
    }

    public void setMinvoltage(double minvoltage) {
        this.minvoltage = minvoltage;
    }

    public boolean isLowvoltage() {
        return lowvoltage;
    }

    public void setLowvoltage(boolean lowvoltage) {
        this.lowvoltage = lowvoltage;
    }

    public int getMaxspeed() {
        return maxspeed;
    }

    public void setMaxspeed(int maxspeed) {
        this.maxspeed = maxspeed;
    }

    public boolean isOverspeed() {
        return overspeed;
    }

    public void setOverspeed(boolean overspeed) {
        this.overspeed = overspeed;
    }

    public boolean isTowing() {
        return towing;
    }

    public void setTowing(boolean towing) {
        this.towing = towing;
    }

    public boolean isGeofenceenter() {
        return geofenceenter;
    }

    public void setGeofenceenter(boolean geofenceenter) {
        this.geofenceenter = geofenceenter;
    }

    public boolean isGeofenceexit() {
        return geofenceexit;
    }

    public void setGeofenceexit(boolean geofenceexit) {
        this.geofenceexit = geofenceexit;
    }

    public boolean isDuepms() {
        return duepms;
    }

    public void setDuepms(boolean duepms) {
        this.duepms = duepms;
    }

    public boolean isEngineon() {
        return engineon;
    }

    public void setEngineon(boolean engineon) {
        this.engineon = engineon;
    }

    public boolean isEngineoff() {
        return engineoff;
    }

    public void setEngineoff(boolean engineoff) {
        this.engineoff = engineoff;
    }

    public boolean isBatterydisconnected() {
        return batterydisconnected;
    }

    public void setBatterydisconnected(boolean batterydisconnected) {
        this.batterydisconnected = batterydisconnected;
    }

    public boolean isIdling() {
        return idling;
    }

    public void setIdling(boolean idling) {
        this.idling = idling;
    }

    public boolean isAlarmburglar() {
        return alarmburglar;
    }

    public void setAlarmburglar(boolean alarmburglar) {
        this.alarmburglar = alarmburglar;
    }

    public boolean isUnplug() {
        return unplug;
    }

    public void setUnplug(boolean unplug) {
        this.unplug = unplug;
    }
}
