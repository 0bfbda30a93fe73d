package net.midanex.sdk.camera;

/**
 * How content is fitted into a container; used by ViewUtils2.applyScaleMode.
 */
public enum ScaleMode {
    FIT,
    CROP,
    FILL;

    private ScaleMode() {
    }
}
