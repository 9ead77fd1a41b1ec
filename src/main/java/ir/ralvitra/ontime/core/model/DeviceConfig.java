/*
 * Sugar ORM row of a device's editable settings, each a String with a getter and setter.
 * Device.save() saves it before the device row so the device can refer to it. It keeps
 * SugarRecord's own save(), with no lookup by imei like the one Device.save() does.
 */
package ir.ralvitra.ontime.core.model;

import com.orm.SugarRecord;

/**
 * A device's settings as the user edits them, cached with the device. phonenumber is the SIM
 * number as "<code> <number>", e.g. "98 9123456789".
 */
public class DeviceConfig extends SugarRecord {
    /**
     * imei ties this row to its Device, whose rows are also kept one per imei.
     */
    private String imei;
    private String name;
    private String brand;
    private String type;
    private String color;
    private String email;
    /**
     * Uses the same "<code> <number>" form that Utility.normalizePhoneNumber builds and
     * Utility.isPhoneNumberValid accepts; the setter stores any text as given.
     */
    private String phonenumber;
    private String plateid;
    /**
     * Kept as plain text; no set of allowed values is checked here.
     */
    private String datasendmode;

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

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getPlateid() {
        return plateid;
    }

    public void setPlateid(String plateid) {
        this.plateid = plateid;
    }

    public String getDatasendmode() {
        return datasendmode;
    }

    public void setDatasendmode(String datasendmode) {
        this.datasendmode = datasendmode;
    }
}
