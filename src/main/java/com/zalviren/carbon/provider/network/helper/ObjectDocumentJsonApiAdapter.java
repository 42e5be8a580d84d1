/*
 * Moshi adapter for CarbonObjectDocument that forwards both reading and writing to the adapter the
 * shared MoshiHelper Moshi instance returns for the raw CarbonObjectDocument class.
 */
package com.zalviren.carbon.provider.network.helper;

import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

import moe.banana.jsonapi2.ResourceIdentifier;

/**
 * Reads and writes a CarbonObjectDocument with the app's JSON:API Moshi instance.
 */
public class ObjectDocumentJsonApiAdapter<T extends ResourceIdentifier> extends JsonAdapter<CarbonObjectDocument<T>> {

    /**
     * The lookup uses the raw class, so T is lost, and the double cast through JsonAdapter<?>
     * returns it as the generic type unchecked; it runs on every call, so Moshi is read at use
     * time, not at construction.
     */
    @SuppressWarnings("unchecked")
    private JsonAdapter<CarbonObjectDocument<T>> delegate() {
        return (JsonAdapter<CarbonObjectDocument<T>>) (JsonAdapter<?>) MoshiHelper.getInstance().getMoshiInstance().adapter(CarbonObjectDocument.class);
    }

    @Override
    public CarbonObjectDocument<T> fromJson(JsonReader reader) throws IOException {
        return delegate().fromJson(reader);
    }

    @Override
    public void toJson(JsonWriter writer, CarbonObjectDocument<T> value) throws IOException {
        delegate().toJson(writer, value);
    }
}
