/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

import java.util.Objects;

/** A type and id pair naming a resource. */
public class ResourceIdentifier {

    private String type;
    private String id;
    private JsonBuffer<Object> meta;
    private JsonBuffer<Object> links;

    public ResourceIdentifier() {
    }

    public ResourceIdentifier(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceIdentifier
                && Objects.equals(type, ((ResourceIdentifier) o).type)
                && Objects.equals(id, ((ResourceIdentifier) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }
}
