package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * An event about one call. The bus delivers by exact class, so each posted event is a subclass
 * or this class itself.
 */
public class CallEvent {

    protected final Call call;

    public CallEvent(Call call) {
        this.call = call;
    }

    public Call getCall() {
        return call;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{call=" + call.getId() + '}';
    }
}
