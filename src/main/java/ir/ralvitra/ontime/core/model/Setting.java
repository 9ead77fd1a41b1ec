package ir.ralvitra.ontime.core.model;

/**
 * One client setting: the key asked for and its value as text.
 */
public class Setting {
    private String key;
    private String value;

    public String getValue() {
        return value;
    }
}
