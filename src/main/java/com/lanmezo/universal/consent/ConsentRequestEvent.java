package com.lanmezo.universal.consent;

/**
 * Consent request event.
 *
 */
public class ConsentRequestEvent {

    private final Consent consent;

    /**
     * @param consent the consent to accept.
     */
    public ConsentRequestEvent(Consent consent) {
        // Holds the consent by reference; accept() or refuse() on it changes this same object.
        this.consent = consent;
    }

    /**
     * @return the consent to accept.
     */
    public Consent getConsent() {
        return consent;
    }

}
