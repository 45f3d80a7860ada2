/*
 * Flow direction recorded on each DataPoint; the shown code only stores it and prints it.
 */
package xzy.cloud;

public enum DirectionType {
    DeviceToServer,
    ServerToDevice,
    Both
}
