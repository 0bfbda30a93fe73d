package com.lanmezo.universal.api.logging;

/**
 * How much of each HTTP exchange the SDK's logging interceptor writes: nothing, the request and
 * response lines, those with their headers, or everything including the bodies.
 */
public enum LogLevel {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
