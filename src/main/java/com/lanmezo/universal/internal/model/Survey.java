package com.lanmezo.universal.internal.model;

/**
 * Survey block of the attendee-reference document (see ResponseParser).
 */
public class Survey {
    /**
     * True: opened as soon as the call ends; false: offered with a button.
     */
    public boolean immediate;
    public String button;
    public String title;
    /**
     * The survey's address.
     */
    public String raw;
}
