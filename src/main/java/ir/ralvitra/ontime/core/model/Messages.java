/*
 * Wraps a list of Message; getMessages returns the field itself, not a copy.
 */
package ir.ralvitra.ontime.core.model;

import java.util.List;

public class Messages {
    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
