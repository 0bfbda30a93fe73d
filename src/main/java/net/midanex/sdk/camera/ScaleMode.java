package net.midanex.sdk.camera;

/**
 * How content is fitted into a container; used by ViewUtils.applyScaleMode.
 */
public enum ScaleMode {
    FIT,
    CROP,
    FILL;
}
