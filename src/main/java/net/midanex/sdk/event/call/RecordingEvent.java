/*
 * Immutable call event holding a single recording flag, so subscribers see only whether the call
 * records, not whether a false value came from a pause or a stop.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * Posted when the call's recording starts, pauses or stops.
 */
public final class RecordingEvent extends CallEvent {
    private final boolean recording;

    public RecordingEvent(Call call, boolean recording) {
        super(call);
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public String toString() {
        return "RecordingEvent{call=" + call.getId() + ", recording=" + recording + '}';
    }
}
