package ir.ralvitra.ontime.core.model;

/**
 * A command sent to a device. time is in epoch seconds; attributes is the command's value as text
 * and userid the server id of the user who sent it.
 */
public class Command {
    private String type;
    private String attributes;
    private String status;
    private long time;
    private String userid;

    public String getType() {
        return type;
    }

    public String getAttributes() {
        return attributes;
    }

    public String getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getUserid() {
        return userid;
    }
}
