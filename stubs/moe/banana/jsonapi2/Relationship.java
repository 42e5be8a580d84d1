/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

/** A relationship of a resource. */
public abstract class Relationship<T> {

    transient Resource owner;

    private JsonBuffer<Object> meta;
    private JsonBuffer<Object> links;

    public JsonBuffer<Object> getMeta() {
        return meta;
    }

    public void setMeta(JsonBuffer<Object> meta) {
        this.meta = meta;
    }

    public JsonBuffer<Object> getLinks() {
        return links;
    }

    public void setLinks(JsonBuffer<Object> links) {
        this.links = links;
    }

    /** The related resources, looked up in the owner's document. */
    public T get() {
        return get(owner != null ? owner.getDocument() : null);
    }

    public abstract T get(Document document);
}
