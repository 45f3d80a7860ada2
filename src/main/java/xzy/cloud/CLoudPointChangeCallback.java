/*
 * Receives a device together with the points just pushed for it, after the device has cached them.
 */
package xzy.cloud;

public interface CLoudPointChangeCallback {
    void onDeviceChanged(XCloudDevice device, Point[] changePoints);
}
