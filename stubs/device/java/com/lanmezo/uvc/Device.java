/*
 * Stand-in for the maker's USB camera library (com.lanmezo.uvc), which is not served: only the
 * members the app calls. One attached USB (UVC) camera; the user's permission is asked through
 * its DeviceManager, which tells the listeners the answer.
 */
package com.lanmezo.uvc;

public class Device {

    private final DeviceManager manager;
    private final String name;
    private boolean permission;

    Device(DeviceManager manager, String name) {
        this.manager = manager;
        this.name = name;
    }

    public boolean hasPermission() {
        return permission;
    }

    /**
     * Asks the user; the answer comes back through the manager's listeners.
     */
    public void requestPermission() {
        manager.onPermissionRequested(this);
    }

    void setPermission(boolean granted) {
        this.permission = granted;
    }

    @Override
    public String toString() {
        return "Device{" + name + ", permission=" + permission + '}';
    }
}
