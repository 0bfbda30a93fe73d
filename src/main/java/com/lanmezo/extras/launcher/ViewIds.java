/*
 * Mirrors five R.id entries as public static final ints, each named like the R.id field it reads.
 */
package com.lanmezo.extras.launcher;

/**
 * View ids of the launcher layout.
 */
public final class ViewIds {
    public static final int universal_extras_launcher_button_browser = R.id.universal_extras_launcher_button_browser;
    public static final int universal_extras_launcher_button_email = R.id.universal_extras_launcher_button_email;
    public static final int universal_extras_launcher_button_sms = R.id.universal_extras_launcher_button_sms;
    /**
     * Has the same name as a StringIds field, but this one reads R.id rather than R.string.
     */
    public static final int universal_extras_launcher_message = R.id.universal_extras_launcher_message;
    public static final int universal_extras_launcher_title = R.id.universal_extras_launcher_title;
}
