package ir.ralvitra.ontime.core.model;

import java.util.List;

/**
 * The answer of a login: the key for later calls, the user's name, whether the power-off
 * agreement is still to be accepted, and the user's devices.
 */
public class Verify {
    private String apikey;
    private String name;
    private boolean needagreement;
    private List<Device> devices;

    public String getApikey() {
        return apikey;
    }

    public String getName() {
        return name;
    }

    public boolean getNeedagreement() {
        return needagreement;
    }

    public List<Device> getDevices() {
        return devices;
    }
}
