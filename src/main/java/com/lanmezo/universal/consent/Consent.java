package com.lanmezo.universal.consent;

import com.lanmezo.universal.UniversalSdk;

import net.midanex.sdk.Rtcc;

/**
 * Consent item.
 * <p>
 * An item holds various information regarding a consent.
 * Once the consent has popped up,
 * a client application can programmatically accept or refuse it.
 * </p>
 *
 */
public final class Consent {

    /**
     * Consent item builder class (chaining pattern).
     */
    public static final class ConsentBuilder {

        /**
         * Only the id is required; every text field stays null unless set, and build() validates
         * nothing.
         */
        private final int id;
        private String title;
        private String message;
        private String termsLabel;
        private String termsUrl;
        private String positiveButton;
        private String negativeButton;

        public ConsentBuilder(int id) {
            this.id = id;
        }

        public ConsentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConsentBuilder setNegativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        public ConsentBuilder setPositiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public ConsentBuilder setTermsLabel(String termsLabel) {
            this.termsLabel = termsLabel;
            return this;
        }

        public ConsentBuilder setTermsUrl(String termsUrl) {
            this.termsUrl = termsUrl;
            return this;
        }

        public ConsentBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each build() makes a new PENDING Consent from the builder's current values.
         */
        public Consent build() {
            return new Consent(id, title, message, termsLabel, termsUrl, positiveButton, negativeButton);
        }

    }

    /**
     * Consent item current status.
     */
    public enum ConsentStatus {

        /**
         * The consent has not yet received any status change.
         */
        PENDING,

        /**
         * The consent has been accepted.
         *
         * @see #accept()
         */
        ACCEPTED,

        /**
         * The consent has been refused.
         *
         * @see #refuse()
         */
        REFUSED

    }

    private final int id;
    private final String title;
    private final String message;
    private final String termsLabel;
    private final String termsUrl;
    private final String positiveButton;
    private final String negativeButton;
    /**
     * Every consent starts PENDING; only accept() and refuse() change it, under the instance lock.
     */
    private ConsentStatus status = ConsentStatus.PENDING;

    private Consent(int id, String title, String message, String termsLabel, String termsUrl, String positiveButton, String negativeButton) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.termsLabel = termsLabel;
        this.termsUrl = termsUrl;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    /**
     * Accept the consent.
     * <p>
     * You can only accept or refuse once per consent,
     * or it will log a warning (for debug).
     * </p>
     *
     * @see #refuse()
     */
    public synchronized void accept() {

        // A repeat call only warns: the status is still overwritten and another ConsentResultEvent
        // is posted.
        if (status != ConsentStatus.PENDING) {
            UniversalSdk.getLogger().warn("Consent already accepted or refused!");
        }

        status = ConsentStatus.ACCEPTED;

        // Posted after the status change and while holding this consent's lock, so listeners see
        // the new status.
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    /**
     * @return the id of the consent.
     */
    public int getId() {
        // The id is taken from the builder as given; uniqueness is not checked here.
        return id;
    }

    /**
     * @return {@code true} if the consent is accepted.
     */
    public boolean isAccepted() {
        return status == ConsentStatus.ACCEPTED;
    }

    /**
     * @return {@code true} whether the consent has been neither accepted nor refused yet.
     */
    public boolean isPending() {
        return status == ConsentStatus.PENDING;
    }

    /**
     * @return the message to display in the body of the consent pop-up.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the negative button label.
     */
    public String getNegativeButton() {
        return negativeButton;
    }

    /**
     * @return the positive button label.
     */
    public String getPositiveButton() {
        return positiveButton;
    }

    /**
     * Refuse the consent.
     * <p>
     * You can only accept or refuse once per consent,
     * or it will log a warning (for debug).
     * </p>
     *
     * @see #accept()
     */
    public synchronized void refuse() {

        if (status != ConsentStatus.PENDING) {
            UniversalSdk.getLogger().warn("Consent already accepted or refused!");
        }

        // As in accept(), a second call still switches the status, so refuse() after accept() ends
        // REFUSED and posts again.
        status = ConsentStatus.REFUSED;
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    /**
     * @return the current status of the consent.
     */
    public ConsentStatus getStatus() {
        return status;
    }

    /**
     * @return the terms label.
     */
    public String getTermsLabel() {
        return termsLabel;
    }

    /**
     * @return the terms URL.
     */
    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * @return the title to give to the consent pop-up.
     */
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; text fields are quoted, id and status are not.
        final StringBuilder sb = new StringBuilder("Consent{");
        sb.append("id=").append(id);
        sb.append(", title='").append(title).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append(", positiveButton='").append(positiveButton).append('\'');
        sb.append(", negativeButton='").append(negativeButton).append('\'');
        sb.append(", termsLabel='").append(termsLabel).append('\'');
        sb.append(", termsUrl='").append(termsUrl).append('\'');
        sb.append(", status=").append(status);
        sb.append('}');
        return sb.toString();
    }

}
