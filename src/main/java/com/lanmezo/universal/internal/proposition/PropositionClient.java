package com.lanmezo.universal.internal.proposition;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.ApiToken;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.call.CallSession;

import d.b0;
import d.v;
import d.w;

import f.r;

import java.io.ByteArrayOutputStream;

import net.midanex.sdk.camera.LeveledLogger;

class PropositionClient {
    private static final LeveledLogger LOG = LeveledLogger.getLogger("PropositionClient");

    /**
     * Accept and deny use the same updateState endpoint; only the state in this JSON body differs.
     */
    private static b0 acceptedBody() {
        return b0.a(v.a("application/json"), "{\"proposition\":{\"state\":\"accepted\"}}");
    }

    private static b0 canceledBody() {
        return b0.a(v.a("application/json"), "{\"proposition\":{\"state\":\"canceled\"}}");
    }

    /**
     * A new API instance is built on every request from the session's environment.
     */
    public static PropositionApi createApi(Environment environment) {
        return ApiFactory.createService(PropositionApi.class, environment);
    }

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
     * Reports onError when response.c() is false and onSuccess otherwise. The Throwable path
     * reports onFailure. The caller keeps the returned handle to cancel it.
     */
    static f.b_2<?> accept2(CallSession session, String propositionId, AcceptCallback callback) {
        LOG.debug("accept()");
        // The token is read from the session config for each request, not cached here.
        f.b_2<Void> call = createApi(session.getEnvironment()).updateState(
            ApiToken.of(session.config.getToken()),
            propositionId,
            acceptedBody()
        );
        call.a(new f.d_2<Void>() {
            @Override
            public void a(f.b_2<Void> call, r<Void> response) {
                if(!response.c()) {
                    LOG.error("accept.onResponse() " + response.b() + " " + response.d());
                    callback.onError();
                    return;
                }
                LOG.debug("accept.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void a(f.b_2<Void> call, Throwable throwable) {
                LOG.error("accept.onFailure()", throwable);
                callback.onFailure();
            }
        });
        return call;
    }

    /**
     * Same callback mapping as accept2, but the body sets the state to canceled.
     */
    static f.b_2<?> cancel2(CallSession session, String propositionId, DenyCallback callback) {
        LOG.debug("cancel()");
        f.b_2<Void> call = createApi(session.getEnvironment()).updateState(
            ApiToken.of(session.config.getToken()),
            propositionId,
            canceledBody()
        );
        call.a(new f.d_2<Void>() {

            @Override
            public void a(f.b_2<Void> call, r<Void> response) {
                if(!response.c()) {
                    LOG.error("cancel.onResponse() " + response.b() + " " + response.d());
                    callback.onError();
                    return;
                }
                LOG.debug("cancel.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void a(f.b_2<Void> call, Throwable throwable) {
                LOG.error("cancel.onFailure()", throwable);
                callback.onFailure();
            }

        });
        return call;
    }

    static f.b_2<?> sign2(CallSession session, String propositionId, Bitmap signature, SignCallback callback) {
        LOG.debug("sign()");
        long start = SystemClock.elapsedRealtime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the output. The bytes are copied
        // out here, before the request is created, which lets the caller recycle the bitmap as
        // soon as this returns.
        signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        b0 body = b0.a(v.a("image/png"), out.toByteArray());
        LOG.debug("toByteArray in " + (SystemClock.elapsedRealtime() - start)+"ms");
        f.b_2<Void> call = createApi(session.getEnvironment()).uploadSignature(
            ApiToken.of(session.config.getToken()),
            propositionId,
            w.b_2.a("signature", "signature.png", body)
        );
        call.a(new f.d_2<Void>() {

            @Override
            public void a(f.b_2<Void> call, r<Void> response) {
                if(!response.c()) {
                    LOG.error("sign.onResponse() " + response.b() + " " + response.d());
                    callback.onError();
                    return;
                }
                LOG.debug("sign.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void a(f.b_2<Void> call, Throwable throwable) {
                LOG.error("sign.onFailure()", throwable);
                callback.onFailure();
            }

        });
        return call;
    }

}
