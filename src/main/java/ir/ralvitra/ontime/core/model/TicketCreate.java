package ir.ralvitra.ontime.core.model;

/**
 * The answer of creating a ticket: the new ticket's id.
 */
public class TicketCreate {
    private int ticketid;

    public int getTicketid() {
        return ticketid;
    }
}
