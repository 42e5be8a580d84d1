/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

/**
 * A JSON:API resource. Subclasses carry @JsonApi(type = ...); their fields are the attributes,
 * their HasOne and HasMany fields the relationships.
 */
public abstract class Resource extends ResourceIdentifier {

    private transient Document document;

    public Resource() {
        final JsonApi annotation = getClass().getAnnotation(JsonApi.class);
        if (annotation != null) {
            setType(annotation.type());
        }
    }

    /** The document this resource was read from; relationships are resolved in it. */
    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
