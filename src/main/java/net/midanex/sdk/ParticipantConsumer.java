package net.midanex.sdk;

/**
 * Used to consume the frames of a participant of a call.
 */
public interface ParticipantConsumer {

    /**
     * Called when the consumer is bound.
     *
     * @param call        the call instance that is bound.
     * @param participant the participant that is bound.
     */
    void onBind(Call call, Participant participant);

    /**
     * Called when the consumer is unbound.
     */
    void onUnbind();

    /**
     * Called when the other party starts to send a stream.
     */
    void onStart();

    /**
     * Called when the other party stops to send a stream.
     */
    void onStop();

    /**
     * Allows to know if the consumer is started.
     */
    boolean isStarted();

    /**
     * Called each time a new frame is received from the other party.
     *
     * @param frame the new frame received.
     */
    void onFrame(Frame frame);

    /**
     * Returns the participant of this consumer.
     *
     * @return the participant.
     */
    Participant participant();
}
