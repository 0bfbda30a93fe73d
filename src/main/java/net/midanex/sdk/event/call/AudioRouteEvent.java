/*
 * Immutable event pairing a call with the audio route its sound moved to; both values are fixed at
 * construction and toString logs the call only by its id.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;

/**
 * Posted when the call's audio goes to another route.
 */
public final class AudioRouteEvent extends CallEvent {
    private final AudioModule.AudioRoute route;

    public AudioRouteEvent(Call call, AudioModule.AudioRoute route) {
        super(call);
        this.route = route;
    }

    public AudioModule.AudioRoute getRoute() {
        return route;
    }

    @Override
    public String toString() {
        return "AudioRouteEvent{call=" + call.getId() + ", route=" + route + '}';
    }
}
