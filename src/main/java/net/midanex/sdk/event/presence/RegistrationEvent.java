/*
 * Immutable event giving the connected user's new registration state with an int reason; both are
 * fixed at construction and printed together by toString.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.User;

/**
 * Posted when the connected user's registration on the platform changes.
 */
public final class RegistrationEvent {
    private final User.RegistrationState state;
    private final int reason;

    public RegistrationEvent(User.RegistrationState state, int reason) {
        this.state = state;
        this.reason = reason;
    }

    public User.RegistrationState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "RegistrationEvent{state=" + state + ", reason=" + reason + '}';
    }
}
