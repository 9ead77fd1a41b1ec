package ir.ralvitra.ontime.core.model;

import java.util.Map;

/**
 * A device event. time is in epoch seconds; attributes hold the event's details by name.
 */
public class Event {
    private long eventid;
    private long positionid;
    private long time;
    private String type;
    private Map<String, Object> attributes;

    public long getEventid() {
        return eventid;
    }

    public void setEventid(long eventid) {
        this.eventid = eventid;
    }

    public long getPositionid() {
        return positionid;
    }

    public void setPositionid(long positionid) {
        this.positionid = positionid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * The attribute as text (numbers as Gson or the socket gave them, e.g. "57.9"); null when
     * absent.
     */
    public String getAttribute(String name) {
        if (attributes == null || attributes.get(name) == null)
            return null;
        return attributes.get(name).toString();
    }
}
