package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * Posted when the call starts or stops sending or receiving a shared screen.
 */
public final class ScreenshareEvent extends CallEvent {
    private final boolean sending;
    private final boolean receiving;

    public ScreenshareEvent(Call call, boolean sending, boolean receiving) {
        super(call);
        this.sending = sending;
        this.receiving = receiving;
    }

    /**
     * @return whether a screen is shared either way.
     */
    public boolean isActive() {
        return sending || receiving;
    }

    @Override
    public String toString() {
        return "ScreenshareEvent{call=" + call.getId() + ", sending=" + sending + ", receiving=" + receiving + '}';
    }
}
