/*
 * Reports whether a device's start request succeeded, with an error text when it fails.
 */
package xzy.cloud;

public interface CloudDeviceInitCallback {
    void onInitComplete(XCloudDevice device);
    void onInitFailure(XCloudDevice  device, String errMsg);
}
