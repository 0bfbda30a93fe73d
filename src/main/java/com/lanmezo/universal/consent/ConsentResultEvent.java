package com.lanmezo.universal.consent;

/**
 * Consent result event, posted once a consent is accepted or refused.
 *
 */
public class ConsentResultEvent {

    /**
     * Only code in this package can construct it, as accept() and refuse() do.
     */
    private final Consent consent;

    /**
     * Default constructor.
     *  @param consent the resulting consent.
     */
    ConsentResultEvent(Consent consent) {
        this.consent = consent;
    }

    /**
     * @return the resulting consent.
     */
    public Consent getConsent() {
        return consent;
    }

}
