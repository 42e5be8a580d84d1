/*
 * Builds a Retrofit client and, when a GraphQL URL can be found, an Apollo client, both on one
 * shared OkHttpClient, and hands each to subclasses through the initServices hooks. A concrete
 * subclass supplies a Builder whose build() calls the protected constructor. The constructor
 * resolves URLs from the builder or a properties file, then calls the overridable init methods in
 * a fixed order. Every HTTP call passes one interceptor that refuses requests while offline and
 * turns 204 responses into NoContentException. The base initCallAdapterFactory and
 * initAsyncResponseConverter throw, so subclasses have to override them.
 */
package com.drarerex.frame.provider.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apollographql.apollo.ApolloClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drarerex.frame.R;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.network.converter.FrameConverterFactory;
import com.drarerex.frame.provider.network.converter.holder.RequestHolder;
import com.drarerex.frame.provider.network.converter.holder.ResponseHolder;
import com.drarerex.frame.provider.network.error.exception.NoConnectionException;
import com.drarerex.frame.provider.network.error.exception.NoContentException;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.NetworkUtil;
import com.drarerex.frame.provider.utils.Preconditions;
import com.drarerex.frame.provider.utils.PropertyUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.OnAsyncGetter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Class manage network client
 */
public class FrameNetworkManager {

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes (20 MiB) of response cache, stored in the app cache
     * directory.
     */
    protected static final int CACHE_SIZE_BYTES = 20 * 1024 * 1024;

    protected static final int CONNECT_TIMEOUT_SEC = 4;

    /**
     * 600 seconds is ten minutes per read, far longer than the 4-second connect limit, so slow but
     * live responses are not cut off.
     */
    protected static final int READ_TIMEOUT_SEC = 600;

    @NonNull
    protected CallAdapter.Factory initCallAdapterFactory() {
        throw new NullPointerException();
    }

    /**
     * Converters returned here are registered before the Frame converter, so Retrofit, which uses
     * converter factories in the order they were added, tries them first; null or empty adds none.
     */
    @Nullable
    protected Converter.Factory[] initConverterFactoryArray() {
        return null;
    }

    @Nullable
    protected OnAsyncGetter<?, ResponseHolder> initAsyncResponseConverter() {
        throw new NullPointerException();
    }

    @Nullable
    protected OnAsyncGetter<RequestBody, RequestHolder<?>> initAsyncRequestConverter() {
        return null;
    }

    /**
     * Resolved from the runtime class, so log lines carry the concrete subclass name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Runs the overridable init methods from the constructor, that is, before subclass field
     * initializers; overrides must not rely on subclass instance fields.
     */
    protected FrameNetworkManager(Builder<? extends FrameNetworkManager, ?> builder) {
        // An explicit builder URL wins; otherwise the key is looked up in the properties file, by
        // default base_url in url.properties.
        final String baseUrl = TextUtilsFrame.isNotEmpty(builder.baseUrl) ?
                builder.baseUrl :
                PropertyUtils.getProperty(builder.context, builder.fileName, builder.key);
        // A null URL is rejected here with a message naming both the key and the file.
        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(Preconditions.checkNotNullWithMessage(
                        baseUrl,
                        "No value found for key %s in file %s",
                        builder.key, builder.fileName))
                .addCallAdapterFactory(initCallAdapterFactory());
        final Converter.Factory[] converterFactoryArray = initConverterFactoryArray();
        if (ListUtils.isNotEmptyArray(converterFactoryArray)) {
            for (Converter.Factory factory : converterFactoryArray) {
                retrofitBuilder.addConverterFactory(factory);
            }
        }
        // Added after any custom converters, so it acts as the fallback; it wraps Gson using the
        // builder's Gson, lenient by default.
        retrofitBuilder.addConverterFactory(
                FrameConverterFactory.create(
                        GsonConverterFactory.create(builder.gson),
                        initAsyncResponseConverter(),
                        initAsyncRequestConverter()));
        // Built once after the Retrofit setup, so its interceptor, timeouts and cache serve every
        // Retrofit call and any GraphQL call below.
        OkHttpClient okHttpClient = initOkHttpClient(builder.context, builder.gson);
        initServices(retrofitBuilder
                .client(okHttpClient)
                .build());
        String baseUrlGraphQl = null;
        if (TextUtilsFrame.isNotEmpty(builder.baseUrlGraphQl)) {
            baseUrlGraphQl = builder.baseUrlGraphQl;
        } else {
            baseUrlGraphQl = PropertyUtils.getProperty(builder.context, builder.fileName, builder.keyGraphQl);
        }
        // GraphQL is optional: with no explicit URL and no base_url_graph_ql entry in the file, no
        // Apollo client is built and initServices(ApolloClient) is not called.
        if (baseUrlGraphQl != null && TextUtilsFrame.isNotEmpty(baseUrlGraphQl)) {
            ApolloClient apolloClient = ApolloClient.builder()
                    .serverUrl(baseUrlGraphQl)
                    .okHttpClient(okHttpClient) // chia sẻ cả nguồn xử lý với http client của retrofit đã được define
                    .build();
            initServices(apolloClient);
        }
    }

    /**
     * Hook for subclasses to create their service interfaces; the base version does nothing.
     */
    protected void initServices(Retrofit retrofit) {
    }

    protected void initServices(ApolloClient apolloClient) {
    }

    protected OkHttpClient initOkHttpClient(Context context, Gson gson) {
        final OkHttpClient.Builder builder = new OkHttpClient()
                .newBuilder();

        builder.readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS);
        builder.cache(new Cache(context.getCacheDir(), CACHE_SIZE_BYTES));
        // initRequest runs before the call goes out and handleResponse runs on the result, so an
        // offline check can stop a request before any network use.
        builder.addInterceptor(chain -> {
            final Request request = initRequest(chain.request());
            request.url().toString();
            System.nanoTime();
            final Response response = chain.proceed(request);
            System.nanoTime();
            return handleResponse(response, gson);
        });
        return builder.build();
    }

    /**
     * A 204 becomes NoContentException, so callers never receive an empty-bodied success; every
     * other code, errors included, passes through unchanged.
     */
    protected Response handleResponse(Response response, Gson gson) throws IOException {
        Logger.d(TAG, "handleResponse() called with: response = [" + response + "], gson = [" + gson + "]");
        if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
            throw new NoContentException(response);
        }
        return response;
    }

    /**
     * Checked before each request; when offline it throws NoConnectionException with the localized
     * no_connection text and the request is never sent.
     */
    protected Request initRequest(Request request) throws NoConnectionException {
        if (!NetworkUtil.isConnected()) {
            throw new NoConnectionException(ResourceHelper.getString(R.string.no_connection));
        }
        return request;
    }

    /**
     * Self-typed generics let each chained setter return the concrete builder type, so calls such
     * as key(...).gson(...) can be chained on a subclass builder.
     */
    public static abstract class Builder<NETWORK_MANAGER_TYPE extends FrameNetworkManager, BUILDER_TYPE extends Builder<NETWORK_MANAGER_TYPE, BUILDER_TYPE>> {

        private static final String DEFAULT_PROPERTIES_FILE_NAME = "url.properties";
        private static final String DEFAULT_PROPERTIES_KEY = "base_url";
        private static final String DEFAULT_PROPERTIES_KEY_GRAPH_QL = "base_url_graph_ql";

        private final Context context;

        private String fileName = DEFAULT_PROPERTIES_FILE_NAME;

        private String key = DEFAULT_PROPERTIES_KEY;

        private Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        /**
         * Empty means "read from the properties file", because the constructor uses this only when
         * it is non-empty.
         */
        private String baseUrl = "";

        private String keyGraphQl = DEFAULT_PROPERTIES_KEY_GRAPH_QL;

        private String baseUrlGraphQl = "";

        public Builder(Context context) {
            Preconditions.checkNotNull(context);
            this.context = context;
        }

        public BUILDER_TYPE from(String fileName) {
            this.fileName = fileName;
            Preconditions.checkNotNull(fileName);
            return (BUILDER_TYPE) this;
        }

        public BUILDER_TYPE key(String key) {
            this.key = key;
            Preconditions.checkNotNull(key);
            return (BUILDER_TYPE) this;
        }

        public BUILDER_TYPE keyGraphQl(String keyGraphQl) {
            this.keyGraphQl = keyGraphQl;
            Preconditions.checkNotNull(keyGraphQl);
            return (BUILDER_TYPE) this;
        }

        public BUILDER_TYPE gson(Gson gson) {
            // Unlike the other setters, the field takes the value returned by checkNotNull.
            this.gson = Preconditions.checkNotNull(gson);
            return (BUILDER_TYPE) this;
        }

        public BUILDER_TYPE baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            Preconditions.checkNotNull(baseUrl);
            return (BUILDER_TYPE) this;
        }

        public BUILDER_TYPE baseUrlGraphQl(String baseUrlGraphQl) {
            this.baseUrlGraphQl = baseUrlGraphQl;
            Preconditions.checkNotNull(baseUrlGraphQl);
            return (BUILDER_TYPE) this;
        }

        public abstract NETWORK_MANAGER_TYPE build();
    }
}
