/*
 * Stand-in for the maker's USB camera library (com.lanmezo.uvc), which is not served: only the
 * members the app calls. Listener of USB camera attach/detach and permission answers.
 */
package com.lanmezo.uvc;

public interface DeviceListener {

    void onDeviceAttached(Device device);

    void onDeviceDetached(Device device);

    void onDevicePermissionDenied(Device device);

    void onDevicePermissionGranted(Device device);
}
