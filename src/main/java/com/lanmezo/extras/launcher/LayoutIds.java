package com.lanmezo.extras.launcher;

/**
 * Layout resource ids of the launcher screen.
 */
public final class LayoutIds {
    public static final int universal_extras_launcher_activity = R.layout.universal_extras_launcher_activity;
}
