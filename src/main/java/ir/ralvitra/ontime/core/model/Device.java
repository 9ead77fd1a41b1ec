package ir.ralvitra.ontime.core.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * A tracker of the user, kept in the database with its last Position and its cached settings.
 * ismaster and needguarantee are the strings "true" or "false"; planexpirationtime is in epoch
 * seconds, 0 for no plan.
 */
public class Device extends SugarRecord {
    private String imei;
    private String name;
    private String serial;
    private String model;
    private String phonenumber;
    private String ismaster;
    private String needguarantee;
    private long planexpirationtime;
    private Position position;
    private DeviceConfig deviceConfig;
    private DeviceNotif deviceNotif;
    private Geofence geofence;

    /**
     * Set by the screen showing this device; told of the changes the socket brings and of a new
     * position.
     */
    @Ignore
    private transient OnDeviceUpdate deviceUpdateListener;

    public interface OnDeviceUpdate {
        void onDeviceNameUpdate(String name);

        void onPowerStateUpdate(Boolean powerState);

        void onPositionUpdate(Position position);

        void onProtectionModeUpdate(Boolean mode);
    }

    public void setDeviceUpdateListener(OnDeviceUpdate deviceUpdateListener) {
        this.deviceUpdateListener = deviceUpdateListener;
    }

    public String getImei() {
        return imei;
    }

    public String getName() {
        return name;
    }

    public void setNameWithWebSocket(String name) {
        this.name = name;
        if (deviceUpdateListener != null)
            deviceUpdateListener.onDeviceNameUpdate(name);
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    /**
     * The SIM number, as in DeviceConfig.
     */
    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getIsmaster() {
        return ismaster;
    }

    public void setIsmaster(String ismaster) {
        this.ismaster = ismaster;
    }

    public String getNeedguarantee() {
        return needguarantee;
    }

    public long getPlanexpirationtime() {
        return planexpirationtime;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * A non-null position is also passed to the listener.
     */
    public void setPosition(Position position) {
        this.position = position;
        if (position != null && deviceUpdateListener != null)
            deviceUpdateListener.onPositionUpdate(position);
    }

    public void setPositionWithWebSocket(Position position) {
        setPosition(position);
    }

    /**
     * powerState true follows a powerOff event, false a powerOn one.
     */
    public void setPowerStateWithWebSocket(boolean powerState) {
        if (deviceUpdateListener != null)
            deviceUpdateListener.onPowerStateUpdate(powerState);
    }

    /**
     * Protection mode is kept in the position, when there is one.
     */
    public void setProtectionModeWithWebSocket(boolean mode) {
        if (position != null)
            position.setProtectionmode(mode);
        if (deviceUpdateListener != null)
            deviceUpdateListener.onProtectionModeUpdate(mode);
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    public DeviceNotif getDeviceNotif() {
        return deviceNotif;
    }

    public void setDeviceNotif(DeviceNotif deviceNotif) {
        this.deviceNotif = deviceNotif;
    }

    public Geofence getGeofence() {
        return geofence;
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
    }

    /**
     * Keeps one row per imei, as Position does. The cached settings are saved first, so the row
     * can refer to them; the position is saved by the callers before.
     */
    @Override
    public long save() {
        List<Device> list = Device.find(Device.class, "imei = ?", getImei());
        if (list.size() > 0) {
            setId(list.get(0).getId());
        }
        if (deviceConfig != null)
            deviceConfig.save();
        if (deviceNotif != null)
            deviceNotif.save();
        if (geofence != null)
            geofence.save();
        return super.save();
    }
}
