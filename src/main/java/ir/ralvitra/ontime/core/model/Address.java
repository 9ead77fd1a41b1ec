/*
 * Wraps one address string that has no setter, so callers only read it.
 */
package ir.ralvitra.ontime.core.model;

public class Address {
    private String address;

    public String getAddress() {
        return address;
    }
}
