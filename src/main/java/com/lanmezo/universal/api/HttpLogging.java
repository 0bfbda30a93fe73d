/*
 * Wraps OkHttp's HttpLoggingInterceptor so callers set and read its level through the SDK's own
 * LogLevel enum, and hands every intercepted exchange to that delegate.
 */
package com.lanmezo.universal.api;

import com.lanmezo.universal.api.logging.LogLevel;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs the HTTP exchanges of the shared client at the chosen level, NONE by default.
 */
public class HttpLogging implements Interceptor {

    private final HttpLoggingInterceptor delegate = new HttpLoggingInterceptor();

    public HttpLogging() {
        delegate.setLevel(HttpLoggingInterceptor.Level.NONE);
    }

    public void setLevel(LogLevel level) {
        // LogLevel's constant names match HttpLoggingInterceptor.Level's, so the name maps across
        // directly; level must not be null.
        delegate.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    public LogLevel getLevel() {
        // Reverse mapping by the same shared names.
        return LogLevel.valueOf(delegate.getLevel().name());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
