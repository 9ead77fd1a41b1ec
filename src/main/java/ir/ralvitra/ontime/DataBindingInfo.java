/*
 * Declares an empty public class with no fields and no methods.
 */
package ir.ralvitra.ontime;

public class DataBindingInfo {

}
