/*
 * Stand-in for the maker's USB camera library (com.lanmezo.uvc), which is not served: only the
 * members the app calls. It watches for one USB (UVC) camera and tells its listeners. No device is
 * attached unless a driver (a test or the start command) calls attach(); the driver answers
 * permission requests with answerPermission().
 */
package com.lanmezo.uvc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

    private static DeviceManager instance;

    private final List<DeviceListener> listeners = new ArrayList<>();
    private boolean started;
    private Device device;
    private Device pendingPermission;

    private DeviceManager() {
    }

    public static synchronized DeviceManager instance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * The attached camera, or null when none is attached.
     */
    public synchronized Device getDevice() {
        return device;
    }

    public synchronized void addDeviceListener(DeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts watching: a camera already attached is reported to the listeners.
     */
    public void start() {
        Device attached;
        synchronized (this) {
            started = true;
            attached = device;
        }
        if (attached != null) {
            for (DeviceListener listener : listeners()) {
                listener.onDeviceAttached(attached);
            }
        }
    }

    public synchronized void stop() {
        started = false;
    }

    /**
     * Driver side: plugs a camera in.
     */
    public Device attach(String name) {
        Device attached = new Device(this, name);
        boolean notify;
        synchronized (this) {
            device = attached;
            notify = started;
        }
        if (notify) {
            for (DeviceListener listener : listeners()) {
                listener.onDeviceAttached(attached);
            }
        }
        return attached;
    }

    /**
     * Driver side: unplugs the camera.
     */
    public void detach() {
        Device detached;
        boolean notify;
        synchronized (this) {
            detached = device;
            device = null;
            pendingPermission = null;
            notify = started;
        }
        if (detached != null && notify) {
            for (DeviceListener listener : listeners()) {
                listener.onDeviceDetached(detached);
            }
        }
    }

    /**
     * Driver side: the user's answer to the last permission request. False when none is pending.
     */
    public boolean answerPermission(boolean granted) {
        Device asked;
        synchronized (this) {
            asked = pendingPermission;
            pendingPermission = null;
        }
        if (asked == null) {
            return false;
        }
        asked.setPermission(granted);
        for (DeviceListener listener : listeners()) {
            if (granted) {
                listener.onDevicePermissionGranted(asked);
            } else {
                listener.onDevicePermissionDenied(asked);
            }
        }
        return true;
    }

    synchronized void onPermissionRequested(Device asked) {
        if (asked == device && !asked.hasPermission()) {
            pendingPermission = asked;
        }
    }

    private synchronized List<DeviceListener> listeners() {
        return new ArrayList<>(listeners);
    }
}
