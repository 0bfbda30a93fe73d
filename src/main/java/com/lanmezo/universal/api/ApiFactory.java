/*
 * Builds and caches the shared networking stack. This covers one Moshi with the enum,
 * null-fallback and JSON:API polymorphic adapters, and one OkHttpClient with header, auth, error
 * and logging interceptors. It also covers one Retrofit base whose callbacks are posted to the
 * main thread. Each piece is created lazily through LazyValue and pulls in the pieces it depends
 * on, so first building Retrofit also builds the client, the logging interceptor, both converters
 * and Moshi. createService derives a Retrofit with a specific base URL and caches one service per
 * environment and interface, unless a settings override URL is set.
 */
package com.lanmezo.universal.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentConsent;
import com.lanmezo.universal.agent.Language;
import com.lanmezo.universal.agent.Location;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Product;
import com.lanmezo.universal.agent.Provider;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.logging.LogLevel;
import com.lanmezo.universal.util.LazyValue;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class ApiFactory {

    /**
     * Handles String and primitive bodies as plain text.
     */
    private static final LazyValue<ScalarsConverterFactory> scalarsConverterProvider = new LazyValue<ScalarsConverterFactory>() {
        @Override
        protected ScalarsConverterFactory create() {
            return ScalarsConverterFactory.create();
        }
    };

    private static final LazyValue<MoshiConverterFactory> moshiConverterProvider
            = new LazyValue<MoshiConverterFactory>() {
        @Override
        protected MoshiConverterFactory create() {
            // Built from the same Moshi that moshiSource() returns, so network JSON and locally
            // stored JSON share adapters.
            return MoshiConverterFactory.create(moshiProvider.get());
        }
    };

    private static final LazyValue<HttpLogging> httpLoggingProvider
            = new LazyValue<HttpLogging>() {
        @Override
        protected HttpLogging create() {
            // Level NONE by default. httpLogging() returns this same instance, which is also the
            // one added to the shared client.
            HttpLogging logging = new HttpLogging();
            logging.setLevel(LogLevel.NONE);
            return logging;
        }
    };

    private static final LazyValue<OkHttpClient> clientProvider
            = new LazyValue<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return buildHttpClient();
        }
    };

    private static final LazyValue<Moshi> moshiProvider
            = new LazyValue<Moshi>() {
        @Override
        protected Moshi create() {
            Moshi.Builder builder = new Moshi.Builder();
            // Moshi asks factories in the order they were added. FallbackOnNull and DefaultEnum
            // act only on their qualifiers, and EnumJsonName acts only on unqualified enums, so
            // these three do not compete for a type.
            builder.add(ApiJsonAdapters.FACTORY);
            builder.add(FallbackOnNull.FACTORY);
            builder.add(DefaultEnum.FACTORY);
            builder.add(EnumJsonName.FACTORY);
            // Reads and writes dates as RFC 3339 strings, and nullSafe maps a JSON null to a null
            // Date.
            builder.add(Date.class, new Rfc3339DateJsonAdapter().nullSafe());
            builder.add(new Usecase.MultipleFormatsMultipartyAdapter());
            // Resource objects are told apart by their "type" member
            builder.add(PolymorphicJsonAdapterFactory
                    .of(JsonApi.Entity.class, "type")
                    .withSubtype(Usecase.class, "usecases")
                    .withSubtype(AgentConsent.class, "agent-consents")
                    .withSubtype(Provider.class, "providers")
                    .withSubtype(Product.class, "products")
                    .withSubtype(Language.class, "languages")
                    .withSubtype(Location.class, "locations")
                    .withSubtype(Pincode.class, "pincodes")
                    .withDefaultValue(JsonApi.Entity.DEFAULT));
            // Because of withDefaultValue, an entity whose type label matches no registered
            // subtype decodes to Entity.DEFAULT instead of throwing.
            return builder.build();
        }
    };

    private static final LazyValue<Retrofit> retrofitProvider
            = new LazyValue<Retrofit>() {
        @Override
        protected Retrofit create() {
            return buildRetrofit();
        }
    };

    /**
     * Keyed first by environment and then by service interface, with each value created from that
     * interface.
     */
    private static final Map<Environment, Map<Class<?>, Object>> services = new HashMap<>();

    public static LazyValue<Moshi> moshiSource() {
        return moshiProvider;
    }

    public static HttpLogging httpLogging() {
        return httpLoggingProvider.get();
    }

    /**
     * ClientConfigurator runs before the interceptors below, so any interceptor it adds sits
     * outermost. Application interceptors wrap each other in the order added. Logging therefore
     * sees requests after header and auth changes, and sees responses before ErrorInterceptor
     * does.
     */
    private static OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ClientConfigurator.configure(builder);
        builder.addInterceptor(new HeaderInterceptor());
        builder.addInterceptor(new AuthInterceptor());
        builder.addInterceptor(new ErrorInterceptor());
        builder.addInterceptor(httpLoggingProvider.get());
        return builder.build();
    }
    
    private static Retrofit buildRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit requires a base URL to build. Every path in createService sets its own URL
        // through newBuilder, so services never use this one.
        builder.baseUrl(Environment.PROD.baseUrl());
        // Retrofit tries converter factories in the order added, so scalars claims String and
        // primitive types before Moshi sees them.
        builder.addConverterFactory(scalarsConverterProvider.get());
        builder.addConverterFactory(moshiConverterProvider.get());
        builder.client(clientProvider.get());
        // Callbacks run on the main looper, as Retrofit does on a device.
        builder.callbackExecutor(new Executor() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        });
        return builder.build();
    }

    /**
     * A non-empty apiBaseUrl setting takes priority and produces a new, uncached service on every
     * call. Otherwise the environment's baseUrl() is used once, and the resulting service is
     * cached under the environment and interface. For example, two calls with PPR for the same
     * interface return the same instance. A later overrideBaseUrl on that environment does not
     * change a service that is already cached.
     */
    public static <T> T createService(Class<T> serviceType, Environment environment) {
        final String overrideUrl = UniversalSdk.getSettings().apiBaseUrl().get();
        // An overridden base URL bypasses the per-environment cache
        if (!TextUtils.isEmpty(overrideUrl)) {
            Retrofit.Builder builder = retrofitProvider.get().newBuilder();
            builder.baseUrl(overrideUrl);
            return builder.build().create(serviceType);
        }

        Map<Class<?>, Object> serviceCache = services.get(environment);
        if (serviceCache == null) {
            serviceCache = new HashMap<>();
            services.put(environment, serviceCache);
        }
        Object service = serviceCache.get(serviceType);
        if (service == null) {
            Retrofit.Builder builder = retrofitProvider.get().newBuilder();
            builder.baseUrl(environment.baseUrl());
            service = builder.build().create(serviceType);
            serviceCache.put(serviceType, service);
        }
        // The unchecked cast holds because each cached value was created from the interface used
        // as its key.
        return (T) service;
    }
}
