/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A to-many relationship. */
public class HasMany<T extends Resource> extends Relationship<List<T>> implements Iterable<ResourceIdentifier> {

    private final List<ResourceIdentifier> linkage = new ArrayList<>();

    public HasMany() {
    }

    public HasMany(ResourceIdentifier... linkage) {
        for (ResourceIdentifier identifier : linkage) {
            add(identifier);
        }
    }

    public List<ResourceIdentifier> getLinkage() {
        return linkage;
    }

    public boolean add(ResourceIdentifier identifier) {
        return linkage.add(identifier);
    }

    public int size() {
        return linkage.size();
    }

    @Override
    public Iterator<ResourceIdentifier> iterator() {
        return linkage.iterator();
    }

    /** The related resources that the document holds, in linkage order. */
    @Override
    @SuppressWarnings("unchecked")
    public List<T> get(Document document) {
        final List<T> list = new ArrayList<>();
        if (document != null) {
            for (ResourceIdentifier identifier : linkage) {
                final Resource resource = document.find(identifier);
                if (resource != null) {
                    list.add((T) resource);
                }
            }
        }
        return list;
    }
}
