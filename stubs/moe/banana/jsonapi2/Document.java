/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.List;

/** A JSON:API document: its primary data (in the subclasses), included resources, errors, meta and links. */
public abstract class Document {

    private final List<Resource> included = new ArrayList<>();
    private final List<Error> errors = new ArrayList<>();
    private JsonBuffer<Object> meta;
    private JsonBuffer<Object> links;

    /** The resources of the primary data. */
    abstract List<? extends ResourceIdentifier> primary();

    public List<Resource> getIncluded() {
        return included;
    }

    public boolean include(Resource resource) {
        resource.setDocument(this);
        return included.add(resource);
    }

    public List<Error> getErrors() {
        return errors;
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    public boolean addError(Error error) {
        return errors.add(error);
    }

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

    /** The resource of the primary data or the included ones with this type and id, or null. */
    public Resource find(ResourceIdentifier identifier) {
        for (ResourceIdentifier resource : primary()) {
            if (resource instanceof Resource && resource.equals(identifier)) {
                return (Resource) resource;
            }
        }
        for (Resource resource : included) {
            if (resource.equals(identifier)) {
                return resource;
            }
        }
        return null;
    }

    public Resource find(String type, String id) {
        return find(new ResourceIdentifier(type, id));
    }

    @SuppressWarnings("unchecked")
    public <T extends ResourceIdentifier> ArrayDocument<T> asArrayDocument() {
        return (ArrayDocument<T>) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ResourceIdentifier> ObjectDocument<T> asObjectDocument() {
        return (ObjectDocument<T>) this;
    }
}
