package ir.ralvitra.ontime.core.model;

/**
 * One periodic service done on a device: its key, when (epoch seconds) and by whom.
 */
public class Pm {
    private String pmkey;
    private long time;
    private String userid;

    public String getPmkey() {
        return pmkey;
    }

    public long getTime() {
        return time;
    }

    public String getUserid() {
        return userid;
    }
}
