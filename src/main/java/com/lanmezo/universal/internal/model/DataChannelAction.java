package com.lanmezo.universal.internal.model;

import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Rtcc;

/**
 * Remote-control actions exchanged with the other party over the data channel.
 * <p>
 * Wire format (text, platform default charset, as DataChannel encodes strings):
 * <pre>
 *   NAME                 an action without value, e.g. "START_MUTE"
 *   NAME:value           an action with a value, e.g. "ZOOM_CAMERA:0064"
 *   NAME:a1,a2,...       send(args...) joins several values with ',', e.g.
 *                        "LOCATION:48.85,2.35,2019-05-02T10:11:12+0200,12"
 * </pre>
 * NAME is the constant's name below, exactly as written (its wire text); the value is everything
 * after the first ':'. Any message whose text before the first ':' is not one of these names is
 * not an action (valueOf returns null), so the other in-band and out-of-band messages
 * ("@DIRECT_REQUEST@...", "SIPOK@@...", "@ACD@INFO...") pass through untouched.
 * <p>
 * Values: ZOOM_CAMERA four hex digits of a percentage ("0064" = 100 %); MESSAGING a message JSON
 * (MessageSerializer); AR_START an ArStart JSON; AR_START_IGNORED an ArIgnored JSON; PROPERTIES a
 * DeviceInfo JSON; IP_ADDRESS the server session id; STATE a StateReport JSON; DEVICE_STATUS a
 * DeviceMonitoring JSON; LOCATION latitude,longitude,timestamp (ModelFormats),accuracy in metres;
 * PROPOSITION a proposition JSON, out of band with message type 1337.
 */
public enum DataChannelAction {

    // Received from the other party
    PROPOSITION,
    POINTER,
    POINTER2,
    DRAW,
    DRAW2,
    DROP,
    DROP2,
    ERASE,
    PROPERTIES,
    IP_ADDRESS,
    START_MUTE,
    STOP_MUTE,
    GET_IP_ADDRESS,
    START_SCREENCAST,
    STOP_SCREENCAST,
    STOP_SHARE,
    STOP_PICTURE,
    START_HOLD,
    STOP_HOLD,
    ZOOM_CAMERA,
    SNAPSHOT,
    START_COLLIMATOR,
    STOP_COLLIMATOR,
    GET_STATE,
    GET_DEVICE_STATUS,
    MESSAGING,
    LOCATION_POPUP_DENY,
    LOCATION_SERVICES_DENY,
    START_LOCATION,
    STOP_LOCATION,
    USB_CAMERA_ENABLE,
    USB_CAMERA_DISABLE,
    AR_START,
    AR_STOP,

    // Sent to the other party (PROPERTIES, IP_ADDRESS, GET_IP_ADDRESS and MESSAGING go both ways)
    STARTED_MUTE,
    STOPPED_MUTE,
    CHANGED_SOUND_TO_HEADSET,
    CHANGED_SOUND_TO_SPEAKER,
    STOPPED_SCREENCAST,
    STARTED_SHARE,
    STOPPED_SHARE,
    STARTED_COLLIMATOR,
    STOPPED_COLLIMATOR,
    STATE,
    DEVICE_STATUS,
    LOCATION,
    USB_CAMERA_ENABLED,
    USB_CAMERA_DISABLED,
    AR_STARTED,
    AR_START_IGNORED,
    AR_STOPPED;

    private static final char SEPARATOR = ':';
    private static final String ARGUMENT_SEPARATOR = ",";

    /**
     * Every action by its wire name, built once for valueOf.
     */
    private static final Map<String, DataChannelAction> BY_NAME = new HashMap<>();

    static {
        for (DataChannelAction action : values()) {
            BY_NAME.put(action.name(), action);
        }
    }

    /**
     * The value that came with an action; null when it had none.
     */
    public static class Payload {
        public String value;
    }

    /**
     * Returns the action of this message and puts its value in out, or null when the message is
     * not an action (out is then left as it was).
     */
    public static DataChannelAction valueOf(byte[] data, Payload out) {
        if (data == null) {
            return null;
        }
        final String text = new String(data);
        final int index = text.indexOf(SEPARATOR);
        final String name = index < 0 ? text : text.substring(0, index);
        final DataChannelAction action = BY_NAME.get(name);
        if (action != null) {
            out.value = index < 0 ? null : text.substring(index + 1);
        }
        return action;
    }

    /**
     * The wire text of this action with the given values.
     */
    private String encode(Object... args) {
        final StringBuilder builder = new StringBuilder(name());
        for (int i = 0; i < args.length; i++) {
            builder.append(i == 0 ? String.valueOf(SEPARATOR) : ARGUMENT_SEPARATOR).append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Sends in band, to the current call, through the SDK's data channel.
     */
    public boolean send(Object... args) {
        return send(Rtcc.instance().dataChannel(), args);
    }

    /**
     * False when the channel refuses it (no connection, no active call).
     */
    public boolean send(DataChannel dataChannel, Object... args) {
        return dataChannel.sendInBand2(encode(args));
    }

}
