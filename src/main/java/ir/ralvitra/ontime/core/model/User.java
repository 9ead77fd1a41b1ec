package ir.ralvitra.ontime.core.model;

/**
 * A user of a device's group; userid is the server id (instance id and phone number).
 */
public class User {
    private String userid;
    private String name;
    private boolean ismaster;

    public String getUserid() {
        return userid;
    }

    public String getName() {
        return name;
    }

    public boolean ismaster() {
        return ismaster;
    }
}
