/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

import java.util.Collections;
import java.util.List;

/** A document whose primary data is one resource (or null). */
public class ObjectDocument<DATA extends ResourceIdentifier> extends Document {

    private DATA data;

    public ObjectDocument() {
    }

    public ObjectDocument(DATA data) {
        set(data);
    }

    public DATA get() {
        return data;
    }

    public void set(DATA data) {
        if (data instanceof Resource) {
            ((Resource) data).setDocument(this);
        }
        this.data = data;
    }

    public boolean isNull() {
        return data == null;
    }

    @Override
    List<? extends ResourceIdentifier> primary() {
        return data == null ? Collections.emptyList() : Collections.singletonList(data);
    }
}
