/*
 * Prepares one stored pair for upload off the main thread by reading the image bytes, parsing the
 * metadata file and Base64-encoding the image. The result goes back to UploaderService on the main
 * thread: a payload starts the upload, a null reports a failure, and a cancellation is reported
 * with whatever payload exists. The service is held weakly, so a destroyed service just drops the
 * result.
 */
package com.lanmezo.universal.media;

import android.os.AsyncTask;
import android.util.Base64;

import com.lanmezo.universal.internal.callhelpers.CallUtils;

import java.lang.ref.WeakReference;

class UploadTask extends AsyncTask<Void, Void, UploadTask.UploadPayload> {

    static class UploadPayload {

        final Metadata metadata;
        final String base64Data;

        UploadPayload(Metadata metadata, String base64Data) {
            this.metadata = metadata;
            this.base64Data = base64Data;
        }
    }

    private final WeakReference<UploaderService> serviceRef;
    private final MediaItem request;

    UploadTask(UploaderService service, MediaItem request) {
        serviceRef = new WeakReference<>(service);
        this.request = request;
    }

    @Override
    protected UploadPayload doInBackground(Void... params) {
        final byte[] data = CallUtils.readBytes(request.getImage());
        final Metadata metadata = Metadata.fromJson(CallUtils.readText(request.getMetadata()));
        if (data != null && metadata != null) {
            // Base64.DEFAULT inserts line breaks into the output.
            String base64 = Base64.encodeToString(data, 0, data.length, Base64.DEFAULT);
            return new UploadPayload(metadata, base64);
        }
        // The unusable pair is passed to deleteAll before the null reaches onPostExecute.
        request.deleteAll();
        return null;
    }

    @Override
    protected void onPostExecute(UploadPayload payload) {
        super.onPostExecute(payload);
        final UploaderService service = serviceRef.get();
        if (service != null) {
            if (payload == null) {
                service.onUploadFailed(request);
            } else {
                service.onUploadStarted(request, payload);
            }
        }
    }

    @Override
    protected void onCancelled(UploadPayload payload) {
        super.onCancelled(payload);
        UploaderService service = serviceRef.get();
        if (service != null) {
            service.onUploadCancelled(request, payload);
        }
    }
}
