package com.lanmezo.universal.internal.model;

/**
 * Metadata block of the attendee-reference document (see ResponseParser). Kept on the use case as
 * received; nothing reads its content.
 */
public class ModelMetadata {
}
