/*
 * Moshi adapter for one class given at construction, forwarding reads and writes to the adapter
 * the shared MoshiHelper instance returns for that class.
 */
package com.zalviren.carbon.provider.network.helper;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes one class with the app's JSON:API Moshi instance.
 */
public class ObjectJsonApiAdapter<T> extends JsonAdapter<T> {

    private final Class<T> cls;

    public ObjectJsonApiAdapter(Class<T> cls) {
        this.cls = cls;
    }

    @Override
    public T fromJson(JsonReader reader) throws IOException {
        // The delegate is looked up on every call and never stored, so this adapter can be
        // constructed before MoshiHelper's Moshi instance exists.
        return MoshiHelper.getInstance().getMoshiInstance().adapter(cls).fromJson(reader);
    }

    @Override
    public void toJson(JsonWriter writer, T value) throws IOException {
        MoshiHelper.getInstance().getMoshiInstance().adapter(cls).toJson(writer, value);
    }
}
