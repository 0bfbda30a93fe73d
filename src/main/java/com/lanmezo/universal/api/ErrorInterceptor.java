package com.lanmezo.universal.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * An interceptor of the shared client. The requests carry their headers from the API interfaces
 * and errors are read by the callers, so it hands each request on unchanged.
 */
class ErrorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
