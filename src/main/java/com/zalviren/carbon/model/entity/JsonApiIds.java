package com.zalviren.carbon.model.entity;

import moe.banana.jsonapi2.ResourceIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Shared steps of turning JSON:API resources into entities.
 */
final class JsonApiIds {

    private JsonApiIds() {
    }

    /**
     * The numeric id of a resource; -1 when it has none or it is not a number.
     */
    static long idOf(ResourceIdentifier resource) {
        try {
            return Long.parseLong(resource.getId());
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    /**
     * Converts each resource, leaving out null resources and those that convert to null; a null
     * list gives an empty one.
     */
    static <J, E> List<E> convert(List<J> resources, Function<J, E> converter) {
        List<E> entities = new ArrayList<>();
        if (resources != null) {
            for (J resource : resources) {
                E entity = resource != null ? converter.apply(resource) : null;
                if (entity != null) entities.add(entity);
            }
        }
        return entities;
    }
}
