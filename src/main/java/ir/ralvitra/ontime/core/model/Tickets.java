/*
 * Holds the list of tickets from a server answer, read through its one getter.
 */
package ir.ralvitra.ontime.core.model;

import java.util.List;

public class Tickets {
    private List<Ticket> tickets;

    public List<Ticket> getTickets() {
        return tickets;
    }
}
