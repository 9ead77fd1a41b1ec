package ir.ralvitra.ontime.core.model;

/**
 * The answer of adding a message: the new message's id.
 */
public class MessageCreate {
    private int messageid;

    public int getMessageid() {
        return messageid;
    }
}
