package com.lanmezo.universal.quality;

import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.api.ApiFactory;
import com.lanmezo.universal.api.Environment;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Sends a quality-of-service report to the REST backend of the default environment (or of the
 * settings' API base URL), through ApiFactory.
 *
 * <p>Endpoint: {@code POST v2/quality-reports}, body: the QualityOfService as JSON
 * ({@code Content-Type: application/json}). A 2xx answer carries, as plain text, the link under
 * which the server serves the stored report; that link is what the user can share.
 */
public final class QualityReporter {

    public interface Callback {
        void onSuccess(String link);

        void onFailure();
    }

    interface QualityApi {
        @Headers("Accept: text/plain")
        @POST("v2/quality-reports")
        Call<String> send(@Body QualityOfService report);
    }

    private QualityReporter() {
    }

    /**
     * Blocks while the report is sent, so it must run off the main thread; the callback runs on
     * the main looper.
     */
    public static void send(QualityOfService report, final Callback callback) {
        String link = null;
        try {
            Environment environment = UniversalSdk.getSettings().defaultEnvironment().get();
            Response<String> response = ApiFactory.createService(QualityApi.class, environment).send(report).execute();
            if (response.isSuccessful() && response.body() != null) {
                link = response.body().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String result = link;
        UniversalSdk.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(result)) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }
            }
        });
    }
}
