package com.lanmezo.universal.internal.ui;

/**
 * What the call screen shares as screenshare: the device screen or the web page view.
 */
public enum CameraMode {
    SCREEN,
    WEB
}
