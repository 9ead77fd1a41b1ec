/*
 * Pairs a list of positions with a list of stops; both lists are stored as passed and returned
 * unchanged, without copies.
 */
package ir.ralvitra.ontime.core.model;

import java.util.List;

public class Positions {
    private List<Position> positions;
    private List<Stop> stops;

    public Positions(List<Position> positions, List<Stop> stops){
        this.positions= positions;
        this.stops = stops;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public List<Stop> getStops() {
        return stops;
    }
}
