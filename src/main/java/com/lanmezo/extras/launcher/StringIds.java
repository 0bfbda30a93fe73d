/*
 * Mirrors three R.string entries as public static final ints, each named exactly like the R.string
 * field it reads.
 */
package com.lanmezo.extras.launcher;

/**
 * String resource ids of the launcher screen.
 */
public final class StringIds {
    public static final int universal_extras_launcher_message = R.string.universal_extras_launcher_message;
    public static final int universal_extras_launcher_name = R.string.universal_extras_launcher_name;
    public static final int universal_extras_launcher_qos = R.string.universal_extras_launcher_qos;
}
