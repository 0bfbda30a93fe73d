package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdController;

/**
 * Posted when the position of the ACD request in the agents' queue changes.
 */
public final class AcdQueueEvent {
    private final AcdController.RequestState requestState;

    public AcdQueueEvent(AcdController.RequestState requestState) {
        this.requestState = requestState;
    }

    public AcdController.RequestState getRequestState() {
        return requestState;
    }

    @Override
    public String toString() {
        return "AcdQueueEvent{" + requestState + '}';
    }
}
