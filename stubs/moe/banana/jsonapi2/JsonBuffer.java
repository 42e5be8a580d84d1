/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;

/** A piece of JSON kept as read (e.g. meta, links), decoded later with the adapter given. */
public final class JsonBuffer<T> {

    private final Object value;

    JsonBuffer(Object value) {
        this.value = value;
    }

    public static <T> JsonBuffer<T> create(JsonAdapter<T> adapter, T value) {
        return new JsonBuffer<>(adapter.toJsonValue(value));
    }

    public <R> R parse(JsonAdapter<R> adapter) {
        return adapter.fromJsonValue(value);
    }

    Object value() {
        return value;
    }
}
