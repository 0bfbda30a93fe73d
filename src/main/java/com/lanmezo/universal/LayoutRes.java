/*
 * Holds R.layout ids under fixed names; each is an id for a LayoutInflater or setContentView to
 * resolve, and the layout it yields is whatever the app's merged resources hold for that name.
 */
package com.lanmezo.universal;

/**
 * Layout resources of the SDK.
 */
public final class LayoutRes {
    public static final int universal_activity_loading = R.layout.universal_activity_loading;
    public static final int universal_dialog_messages = R.layout.universal_dialog_messages;
    public static final int universal_item_message = R.layout.universal_item_message;
    public static final int universal_item_message_overlay = R.layout.universal_item_message_overlay;
    public static final int universal_item_message_overlay_quick_actions = R.layout.universal_item_message_overlay_quick_actions;
    public static final int universal_view_call_button = R.layout.universal_view_call_button;

    /**
     * No instances; only the static ids are used.
     */
    private LayoutRes() {
    }
}
