/*
 * Moshi adapter for CarbonArrayDocument that forwards both reading and writing to the adapter the
 * shared MoshiHelper Moshi instance returns for the raw CarbonArrayDocument class.
 */
package com.zalviren.carbon.provider.network.helper;

import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

import moe.banana.jsonapi2.ResourceIdentifier;

/**
 * Reads and writes a CarbonArrayDocument with the app's JSON:API Moshi instance.
 */
public class ArrayDocumentJsonApiAdapter<T extends ResourceIdentifier> extends JsonAdapter<CarbonArrayDocument<T>> {

    /**
     * The lookup uses the raw class, so the element type T is lost, and the double cast through
     * JsonAdapter<?> hands the result back as the generic type unchecked; it runs on every call,
     * so Moshi is read at use time, not at construction.
     */
    @SuppressWarnings("unchecked")
    private JsonAdapter<CarbonArrayDocument<T>> delegate() {
        return (JsonAdapter<CarbonArrayDocument<T>>) (JsonAdapter<?>) MoshiHelper.getInstance().getMoshiInstance().adapter(CarbonArrayDocument.class);
    }

    @Override
    public CarbonArrayDocument<T> fromJson(JsonReader reader) throws IOException {
        return delegate().fromJson(reader);
    }

    @Override
    public void toJson(JsonWriter writer, CarbonArrayDocument<T> value) throws IOException {
        delegate().toJson(writer, value);
    }
}
