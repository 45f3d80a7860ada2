/*
 * Reports the result of XCloudDevice.setValue, echoing the key and value on success.
 */
package xzy.cloud;

public interface DeviceSetValueCallback {
    void onSetComplete(XCloudDevice device, String key, Object value);
    void onSetFailure(XCloudDevice device);
}
