/*
 * Two R.bool ids; each field holds only an id, and the flag itself comes from
 * Resources.getBoolean.
 */
package com.lanmezo.universal;

/**
 * Bool resources of the media export.
 */
public final class UniversalBoolIds {
    public static final int universal_feature_media_export_meta = R.bool.universal_feature_media_export_meta;
    public static final int universal_feature_media_export_scan = R.bool.universal_feature_media_export_scan;

    private UniversalBoolIds() {
    }
}
