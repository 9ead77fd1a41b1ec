/*
 * Read-only figures for maximum and average speed, moving and stopped duration, and distance, all
 * as ints; only getters are defined, and nothing here assigns them.
 */
package ir.ralvitra.ontime.core.model;

public class Summary {
    private int maxspeed;
    private int avgspeed;
    private int movingduration;
    private int stoppedduration;
    private int distance;

    public int getMaxspeed() {
        return maxspeed;
    }

    public int getAvgspeed() {
        return avgspeed;
    }

    public int getMovingduration() {
        return movingduration;
    }

    public int getStoppedduration() {
        return stoppedduration;
    }

    public int getDistance() {
        return distance;
    }
}
