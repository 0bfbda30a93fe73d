/*
 * Serves as the base for callback payloads that describe one Retrofit call. A CallState bundles
 * the call, its response and any error, and subclasses pass it in through the protected
 * constructor. The accessors read from that state and return null when no state was given, so a
 * stateless instance reports no call, no response and no error.
 */
package com.lanmezo.universal.api;

import retrofit2.Call;
import retrofit2.Response;

public abstract class ApiCall<T> {

    /**
     * An immutable snapshot of one outcome. success leaves error null, failure leaves response
     * null, and create accepts any combination.
     */
    public static class CallState<T> {
        private final Call<T> call;
        private final Response<T> response;
        private final Throwable error;

        private CallState(Call<T> call, Response<T> response, Throwable error) {
            this.call = call;
            this.response = response;
            this.error = error;
        }

        public static <T> CallState<T> success(Call<T> call, Response<T> response) {
            return new CallState<>(call, response, null);
        }

        public static <T> CallState<T> failure(Call<T> call, Throwable error) {
            return new CallState<>(call, null, error);
        }

        public static <T> CallState<T> create(Call<T> call, Response<T> response, Throwable error) {
            return new CallState<>(call, response, error);
        }

        /**
         * Copies the three values out of an existing ApiCall, so another wrapper can be built over
         * the same outcome.
         */
        public static <T> CallState<T> from(ApiCall<T> call) {
            return new CallState<>(call.callOf(), call.responseOf(), call.errorOf());
        }
    }

    private final CallState<T> state;

    protected ApiCall() {
        this.state = null;
    }

    protected ApiCall(CallState<T> callState) {
        this.state = callState;
    }

    public Call<T> callOf() {
        return state != null ? state.call : null;
    }

    public Response<T> responseOf() {
        return state != null ? state.response : null;
    }

    public Throwable errorOf() {
        return state != null ? state.error : null;
    }
}
