package ir.ralvitra.ontime.core.model;

/**
 * The answer of calls that return no body (204) or one the app does not read.
 */
public class Empty {
}
