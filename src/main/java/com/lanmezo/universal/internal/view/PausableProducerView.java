package com.lanmezo.universal.internal.view;

/**
 * A local video producer that can hold its picture: while paused it sends no new frames, so the
 * remote side keeps the last one (for example to draw on it).
 */
public interface PausableProducerView {

    boolean isPaused();

    void pause();

    void resume();
}
