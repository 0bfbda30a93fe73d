/*
 * Wraps the proposition endpoints in three asynchronous operations: accept, cancel and sign. Each
 * operation builds a service for the session's environment, takes a token from the session's call
 * reference, enqueues the request and returns the Call handle so the caller can cancel it. Every
 * outcome is reported through a three-method callback. onSuccess means a 2xx response, onError
 * means any other HTTP response, and onFailure means the request threw or never got a response.
 */
package com.lanmezo.universal.internal.proposition;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.ApiToken;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.call.CallSession;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;

import net.midanex.sdk.camera.LeveledLogger;

class PropositionClient {
    private static final LeveledLogger LOG = LeveledLogger.getLogger("PropositionClient");

    /**
     * Builds a fresh body on each call with fixed JSON that sets the state to accepted;
     * canceledBody below differs only in the state value.
     */
    private static RequestBody acceptedBody() {
        return RequestBody.create(MediaType.parse("application/json"), "{\"proposition\":{\"state\":\"accepted\"}}");
    }

    private static RequestBody canceledBody() {
        return RequestBody.create(MediaType.parse("application/json"), "{\"proposition\":{\"state\":\"canceled\"}}");
    }

    /**
     * Creates a new service instance on every operation, so the environment is read from the
     * session each time rather than cached.
     */
    public static PropositionApi createApi(Environment environment) {
        return ApiFactory.createService(PropositionApi.class, environment);
    }

    /**
     * The three callback interfaces have the same shape, so each operation's callback can be
     * implemented separately by the dialog with its own pending-handle bookkeeping.
     */
    interface SignCallback {
        void onSuccess();
        void onError();
        void onFailure();
    }

    interface DenyCallback {
        void onSuccess();
        void onError();
        void onFailure();
    }

    interface AcceptCallback {
        void onSuccess();
        void onError();
        void onFailure();
    }

    /**
     * Reports onError when response.isSuccessful() is false and onSuccess otherwise. The Throwable path
     * reports onFailure. The caller keeps the returned handle to cancel it.
     */
    static Call<?> accept(CallSession session, String propositionId, AcceptCallback callback) {
        LOG.debug("accept()");
        // The token comes from the session config's call reference, so the same session always
        // authenticates with the same value.
        Call<Void> call = createApi(session.getEnvironment()).updateState(
            ApiToken.from(session.config.getCallReference()),
            propositionId,
            acceptedBody()
        );
        // The request runs asynchronously: accept returns before any callback fires, and the
        // caller learns the outcome only through the callback.
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful is false for any status outside 200 to 299, so, for example, a 404
                // or 500 goes to onError, never onFailure.
                if(!response.isSuccessful()) {
                    LOG.error("accept.onResponse() " + response.code() + " " + response.message());
                    callback.onError();
                    return;
                }
                LOG.debug("accept.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {
                LOG.error("accept.onFailure()", throwable);
                callback.onFailure();
            }
        });
        // The handle is returned so the dialog can keep it as its "pending" marker and cancel it
        // when the dialog closes early.
        return call;
    }

    /**
     * Same callback mapping as accept, but the body sets the state to canceled.
     */
    static Call<?> cancel(CallSession session, String propositionId, DenyCallback callback) {
        LOG.debug("cancel()");
        // Same token and endpoint as accept; only the JSON body differs.
        Call<Void> call = createApi(session.getEnvironment()).updateState(
            ApiToken.from(session.config.getCallReference()),
            propositionId,
            canceledBody()
        );
        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(!response.isSuccessful()) {
                    LOG.error("cancel.onResponse() " + response.code() + " " + response.message());
                    callback.onError();
                    return;
                }
                LOG.debug("cancel.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {
                LOG.error("cancel.onFailure()", throwable);
                callback.onFailure();
            }

        });
        return call;
    }

    /**
     * Encodes the bitmap as PNG on the calling thread, then uploads it as the "signature" form
     * part named signature.png, using the same callback mapping as accept.
     */
    static Call<?> sign(CallSession session, String propositionId, Bitmap signature, SignCallback callback) {
        LOG.debug("sign()");
        // The start time is used only to log how long the encoding took.
        long start = SystemClock.elapsedRealtime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output; the encoded
        // bytes are written into the in-memory stream.
        signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        // toByteArray returns a copy of the encoded bytes, so the request body no longer depends
        // on the bitmap once this line has run.
        RequestBody body = RequestBody.create(MediaType.parse("image/png"), out.toByteArray());
        LOG.debug("toByteArray in " + (SystemClock.elapsedRealtime() - start)+"ms");
        Call<Void> call = createApi(session.getEnvironment()).uploadSignature(
            ApiToken.from(session.config.getCallReference()),
            propositionId,
            MultipartBody.Part.createFormData("signature", "signature.png", body)
        );
        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(!response.isSuccessful()) {
                    LOG.error("sign.onResponse() " + response.code() + " " + response.message());
                    callback.onError();
                    return;
                }
                LOG.debug("sign.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {
                LOG.error("sign.onFailure()", throwable);
                callback.onFailure();
            }

        });
        return call;
    }

}
