/*
 * Provides a Retrofit callback whose response and failure methods do nothing, for use with enqueue
 * when the outcome is not inspected.
 */
package com.lanmezo.universal.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoOpCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

    }
}
