package ir.ralvitra.ontime.core.model;

import java.util.List;

/**
 * Answer of the stops report; nothing reads it yet.
 */
public class Stops {
    private List<Stop> stops;
}
