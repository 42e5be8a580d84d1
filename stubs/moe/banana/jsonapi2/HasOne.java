/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

/** A to-one relationship. */
public class HasOne<T extends Resource> extends Relationship<T> {

    private ResourceIdentifier linkage;

    public HasOne() {
    }

    public HasOne(ResourceIdentifier linkage) {
        this.linkage = linkage;
    }

    public HasOne(String type, String id) {
        this(new ResourceIdentifier(type, id));
    }

    public ResourceIdentifier getLinkage() {
        return linkage;
    }

    public void set(ResourceIdentifier linkage) {
        this.linkage = linkage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(Document document) {
        return linkage == null || document == null ? null : (T) document.find(linkage);
    }
}
