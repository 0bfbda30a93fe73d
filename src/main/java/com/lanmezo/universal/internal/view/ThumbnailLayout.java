package com.lanmezo.universal.internal.view;

/**
 * Where the participant thumbnail strip sits in the visible part of the call screen.
 */
public enum ThumbnailLayout {
    TOP,
    BOTTOM
}
