package ir.ralvitra.ontime.core.model;

/**
 * The reminder of one periodic service. Thresholds are in days and kilometres; remtime (seconds)
 * and remodometer (metres) are what remains until it is due, negative once past.
 */
public class PmConfig {
    private int odometerthreshold;
    private int timethreshold;
    private long starttime;
    private int remtime;
    private long remodometer;
    private String pmkey;

    public PmConfig(int odometerthreshold, int timethreshold, long starttime, int remtime, long remodometer, String pmkey) {
        this.odometerthreshold = odometerthreshold;
        this.timethreshold = timethreshold;
        this.starttime = starttime;
        this.remtime = remtime;
        this.remodometer = remodometer;
        this.pmkey = pmkey;
    }

    public int getOdometerthreshold() {
        return odometerthreshold;
    }

    public int getTimethreshold() {
        return timethreshold;
    }

    public int getRemtime() {
        return remtime;
    }

    public long getRemodometer() {
        return remodometer;
    }

    public String getPmkey() {
        return pmkey;
    }
}
