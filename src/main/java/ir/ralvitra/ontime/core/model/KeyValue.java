package ir.ralvitra.ontime.core.model;

/**
 * One chart point: key is a time in epoch seconds and value a number, both as text.
 */
public class KeyValue {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
