package ir.ralvitra.ontime.core.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * A support ticket, also kept in the database so the list shows offline. lastupdate is in epoch
 * seconds; ticketstatus is open or close, status read or unread.
 */
public class Ticket extends SugarRecord {
    private int ticketid;
    private String subject;
    private String body;
    private String type;
    private String receiverid;
    private String ticketstatus;
    private String status;
    private long lastupdate;

    /**
     * Set by the chat showing this ticket, to hear of live messages.
     */
    @Ignore
    private transient OnNewMessage onNewMessage;

    public interface OnNewMessage {
        void onNewMessage(Message message);
    }

    public int getTicketid() {
        return ticketid;
    }

    public void setTicketid(int ticketid) {
        this.ticketid = ticketid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReceiverid() {
        return receiverid;
    }

    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public String getTicketstatus() {
        return ticketstatus;
    }

    public void setTicketstatus(String ticketstatus) {
        this.ticketstatus = ticketstatus;
    }

    public String getStatus() {
        return status;
    }

    public long getLastupdate() {
        return lastupdate;
    }

    public void setOnNewMessage(OnNewMessage onNewMessage) {
        this.onNewMessage = onNewMessage;
    }

    /**
     * A live message of this ticket; the chat listening to it, if any, shows it.
     */
    public void setLastMessage(Message message) {
        if (onNewMessage != null)
            onNewMessage.onNewMessage(message);
    }

    @Override
    public long save() {
        // One row per ticketid: a ticket saved again overwrites its stored row.
        List<Ticket> list = Ticket.find(Ticket.class, "ticketid = ?", String.valueOf(ticketid));
        if (list.size() > 0) {
            setId(list.get(0).getId());
        }
        return super.save();
    }
}
