/*
 * Wraps the Moshi converter factory so Retrofit uses it only for JSON:API documents. Both body
 * directions check the declared type with isDocument and either delegate to Moshi or return null,
 * which tells Retrofit to try the next factory in its list.
 */
package com.zalviren.carbon.provider.network;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import moe.banana.jsonapi2.Document;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands JSON:API documents to the Moshi converter and leaves every other type to the factories
 * after it.
 */
final class JsonApiConverterFactory extends Converter.Factory {

    private final Converter.Factory moshiFactory;

    JsonApiConverterFactory(Converter.Factory moshiFactory) {
        this.moshiFactory = moshiFactory;
    }

    private static boolean isDocument(Type type) {
        // For a parameterized type only the raw class is tested, so type arguments never matter; a
        // wildcard or type variable is not a Class and yields false.
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        return raw instanceof Class && Document.class.isAssignableFrom((Class<?>) raw);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return isDocument(type) ? moshiFactory.responseBodyConverter(type, annotations, retrofit) : null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return isDocument(type) ? moshiFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit) : null;
    }
}
