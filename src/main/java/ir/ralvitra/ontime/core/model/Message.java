/*
 * One chat message, built by its constructor or by Gson. Ticket.setLastMessage passes a message to
 * the chat that is listening.
 */
package ir.ralvitra.ontime.core.model;

/**
 * One message of a ticket's chat. time is in epoch seconds; senderid and receiverid are user ids.
 */
public class Message {
    private String senderid;
    private String receiverid;
    private int messageid;
    private long time;
    private String body;
    private String status;
    /**
     * Being transient, Gson neither writes nor reads this field; only setTicket assigns it.
     */
    private transient Ticket ticket;

    /**
     * Takes every serialized field; ticket stays null until setTicket is called.
     */
    public Message(String senderid, String receiverid, int messageid, long time, String body, String status) {
        this.senderid = senderid;
        this.receiverid = receiverid;
        this.messageid = messageid;
        this.time = time;
        this.body = body;
        this.status = status;
    }

    public String getSenderid() {
        return senderid;
    }

    public int getMessageid() {
        return messageid;
    }

    public long getTime() {
        return time;
    }

    public String getBody() {
        return body;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }
}
