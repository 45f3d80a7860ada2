/*
 * Storage mode recorded on each DataPoint; the shown code only stores it and prints it.
 */
package xzy.cloud;

public enum StoreType {
    None,
    Last,
    Detail,
    Minute,
    Hour,
    Day
}
