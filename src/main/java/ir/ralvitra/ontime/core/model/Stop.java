/*
 * Describes one stop: its coordinates, its start time and how long it lasted. Only getters are
 * defined, and no setter or explicit constructor assigns the fields.
 */
package ir.ralvitra.ontime.core.model;

public class Stop {
    private double latitude;
    private double longitude;
    private int starttime;
    private int stoppedduration;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getStarttime() {
        return starttime;
    }

    public int getStoppedduration() {
        return stoppedduration;
    }
}
