/*
 * Value kinds a data point can hold; DataPoint.convertToValue chooses its parsing from these.
 */
package xzy.cloud;

public enum DataPointType {
    Integer,
    Boolean,
    Float,
    String,
    ByteArray
}
