package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdController;

/**
 * Posted when an agent is ready to take the ACD request.
 */
public final class AcdReadyEvent {
    private final AcdController.RequestState requestState;

    public AcdReadyEvent(AcdController.RequestState requestState) {
        this.requestState = requestState;
    }

    public AcdController.RequestState getRequestState() {
        return requestState;
    }

    @Override
    public String toString() {
        return "AcdReadyEvent{" + requestState + '}';
    }
}
