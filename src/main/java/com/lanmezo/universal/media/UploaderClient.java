/*
 * Sends one upload request to the upload endpoint of the signed-in agent's environment and reduces
 * the outcome to three callbacks. A 2xx response means uploaded; any other HTTP response, or a
 * missing agent, means an error; a transport failure with no response means failed.
 * ServiceUploadCallback turns these into UploaderService events: success deletes the pair first,
 * an error is reported as a failure, and a transport failure as a reschedule.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.AuthHash;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.logging.LogLevel;

import java.lang.ref.WeakReference;

import net.midanex.sdk.camera.LeveledLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UploaderClient {

    private static final LeveledLogger LOG = LeveledLogger.getLogger("UploaderClient");

    static class ServiceUploadCallback implements UploadCallback {

        /**
         * Held weakly so a pending network call does not keep the service alive; the file cleanup
         * in onUploaded still runs if the service is gone.
         */
        private final WeakReference<UploaderService> serviceRef;
        private final MediaItem pair;
        private final Metadata metadata;

        ServiceUploadCallback(UploaderService service, MediaItem pair, Metadata metadata) {
            serviceRef = new WeakReference<>(service);
            this.pair = pair;
            this.metadata = metadata;
        }

        @Override
        public void onUploaded() {
            pair.deleteAll();
            UploaderService service = serviceRef.get();
            if (service != null) {
                service.onUploadSuccess(pair, metadata);
            }
        }

        @Override
        public void onUploadError() {
            UniversalSdk.getLogger().error("Error to upload: " + pair);
            UploaderService service = serviceRef.get();
            if (service != null) {
                service.onUploadFailure(pair, metadata);
            }
        }

        @Override
        public void onUploadFailed() {
            UniversalSdk.getLogger().error("Failed to upload: " + pair);
            UploaderService service = serviceRef.get();
            if (service != null) {
                service.onUploadRescheduled(pair, metadata);
            }
        }
    }

    private static UploadApi createApi(Environment environment) {
        return ApiFactory.createService(UploadApi.class, environment);
    }

    static void upload(UploadRequest data, final UploadCallback callback) {
        LOG.debug("upload()");
        // The full request text is logged only when HTTP logging is at BODY level, and
        // UploadRequest's string form omits the image content.
        if (ApiFactory.httpLogging().getLevel() == LogLevel.BODY) {
            UniversalSdk.getLogger().info(String.valueOf(data));
        }
        final AgentProfile agent = UniversalSdk.getInstance().getAgent();
        // With no agent there is no environment or token, so the error callback fires at once on
        // the caller's thread and nothing is sent.
        if (agent == null) {
            callback.onUploadError();
            return;
        }
        // A new API instance is built on each call from the agent's current environment.
        final UploadApi api = createApi(agent.getEnvironment());
        final AuthHash auth = AuthHash.from(agent.getToken());
        Call<Void> call = api.upload(auth, data);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    LOG.debug("onResponse()");
                    callback.onUploaded();
                } else {
                    LOG.error("onResponse() " + response.code() + " " + response.message());
                    callback.onUploadError();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LOG.error("onFailure()", t);
                callback.onUploadFailed();
            }
        });
    }

    interface UploadCallback {

        void onUploaded();

        void onUploadError();

        void onUploadFailed();
    }
}
