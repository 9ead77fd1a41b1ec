package ir.ralvitra.ontime.core.model;

/**
 * The body of a 400 answer; message names the reason, e.g. NEED_AGREEMENT.
 */
public class Error {
    private String message;

    public String getMessage() {
        return message;
    }
}
