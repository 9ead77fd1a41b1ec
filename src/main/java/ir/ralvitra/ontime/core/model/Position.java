/*
 * Holds the latest reported state of one tracked device, keyed by imei, and persists it through
 * Sugar ORM. The full constructor fills every reported field, while the no-argument one leaves
 * defaults for the ORM to fill. save keeps one stored row per imei by reusing the id of an
 * existing row before the inherited save runs. A list of PmConfig entries is kept in memory only
 * and is edited by key through addPmconfig and removePmconfig.
 */
package ir.ralvitra.ontime.core.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Position extends SugarRecord {
    private int distance;
    boolean ismaster;
    boolean protectionmode;
    String status;
    long positionid;

    public Position(){

    }

    /**
     * The ORM marks this column unique, and save looks up the existing row by this value so that
     * it updates that row instead of inserting a second one.
     */
    @Unique
    String imei;
    long fixtime;
    boolean valid;
    double latitude;
    double longitude;
    int speed;

    float course;
    String address;
    float voltage;
    int enginestatus;
    int doorstatus;
    int gsm;
    int gps;
    boolean overspeed;
    boolean geofence;

    @Ignore
    ArrayList<PmConfig> pmconfigs;

    /**
     * protocolid is stored as positionid, the int fixtime is widened into the long field, and the
     * list passed in is kept by reference.
     */
    public Position(long protocolid, String imei, int fixtime, boolean valid, double latitude, double longitude, int speed, int distance, float course,
                    String address, float voltage, int enginestatus, int doorstatus, int gsm, int gps, boolean overspeed, boolean geofence, ArrayList<PmConfig> pmconfigs) {
        this.positionid = protocolid;
        this.imei = imei;
        this.fixtime = fixtime;
        this.valid = valid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        setDistance(distance);
        this.course = course;
        this.address = address;
        this.voltage = voltage;
        this.enginestatus = enginestatus;
        this.doorstatus = doorstatus;
        this.gsm = gsm;
        this.gps = gps;
        this.overspeed = overspeed;
        this.geofence = geofence;
        this.pmconfigs = pmconfigs;
    }


    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public long getPositionid() {
        return positionid;
    }

    public void setPositionid(long positionid) {
        this.positionid = positionid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return latitude;
    }

    public void setLat(double lat) {
        this.latitude = lat;
    }

    public double getLon() {
        return longitude;
    }

    public void setLon(double lon) {
        this.longitude = lon;
    }

    public long getFixtime() {
        return fixtime;
    }

    public void setFixtime(long fixtime) {
        this.fixtime = fixtime;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public float getVoltage() {
        return voltage;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public float getCourse() {
        return course;
    }

    public void setCourse(float course) {
        this.course = course;
    }

    public int getEnginestatus() {
        return enginestatus;
    }

    /**
     * Writes the same field as setEnginestatus.
     */
    public void setEngineststus(int engineststus) {
        this.enginestatus = engineststus;
    }

    public int getDoorstatus() {
        return doorstatus;
    }

    public void setDoorstatus(int doorstatus) {
        this.doorstatus = doorstatus;
    }

    public void setProtectionmode(boolean protectionmode) {
        this.protectionmode = protectionmode;
    }


    public void setEnginestatus(int enginestatus) {
        this.enginestatus = enginestatus;
    }

    public boolean isProtectionmode() {
        return protectionmode;
    }

    public boolean ismaster() {
        return ismaster;
    }

    public ArrayList<PmConfig> getPmconfigs() {
        return pmconfigs;
    }

    public int getGps() {
        return gps;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }

    public int getGsm() {
        return gsm;
    }

    public void setGsm(int gsm) {
        this.gsm = gsm;
    }

    public boolean isOverspeed() {
        return overspeed;
    }

    public void setOverspeed(boolean overspeed) {
        this.overspeed = overspeed;
    }

    public boolean isGeofence() {
        return geofence;
    }

    public void setGeofence(boolean geofence) {
        this.geofence = geofence;
    }

    @Override
    public long save() {

        // Reuse the stored row for this imei so each device keeps a single position record
        List<Position> list = Position.find(Position.class, "imei = ?", getImei());
        // With a match, the first row's id is copied here, so the inherited save writes over that
        // row; with none, the id already on this object is left unchanged.
        if (list.size()>0) {
            setId(list.get(0).getId());
        }
        return super.save();
    }

    /**
     * Replaces the entry whose pmkey equals the new one's, or appends if none does: the first
     * match is removed and the new entry always goes to the end, so a replaced key moves. Example:
     * keys [a, b, c] plus b gives [a, c, b]. Each stored entry needs a non-null pmkey, since
     * equals is called on it.
     */
    public void addPmconfig(PmConfig pmConfig) {
        ListIterator<PmConfig> iter = pmconfigs.listIterator();
        while(iter.hasNext()){
            if(iter.next().getPmkey().equals(pmConfig.getPmkey())){
                iter.remove();
                break;
            }
        }
        pmconfigs.add(pmConfig);
    }

    /**
     * Removes only the first entry whose pmkey equals the given key; a missing key leaves the list
     * unchanged.
     */
    public void removePmconfig(String pmkey) {
        ListIterator<PmConfig> iter = pmconfigs.listIterator();
        while(iter.hasNext()){
            if(iter.next().getPmkey().equals(pmkey)){
                iter.remove();
                break;
            }
        }
    }

}
