package com.lanmezo.universal.api;

import okhttp3.OkHttpClient;

/**
 * Settings of the shared OkHttp client before its interceptors are added. The client keeps
 * OkHttp's defaults, so there is nothing to change.
 */
final class ClientConfigurator {

    private ClientConfigurator() {
    }

    static void configure(OkHttpClient.Builder builder) {
    }
}
