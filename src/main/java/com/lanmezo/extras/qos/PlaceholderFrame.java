package com.lanmezo.extras.qos;

import android.graphics.Color;

import net.midanex.sdk.Frame;

/**
 * A black frame pushed into the remote video view when the network is lost, so that the last
 * received picture does not stay frozen on screen.
 */
final class PlaceholderFrame {

    private PlaceholderFrame() {
    }

    static Frame create() {
        // -1 is the id of the "first participant" stream, the one the screen shows.
        Frame frame = Frame.create(-1, 16, 16);
        frame.bitmap.eraseColor(Color.BLACK);
        return frame;
    }
}
