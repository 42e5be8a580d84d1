/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moshi adapters for JSON:API documents, resources and JSON buffers. Resources are read into the
 * registered class of their "type"; unknown types go to the class registered as "default".
 */
public final class ResourceAdapterFactory implements JsonAdapter.Factory {

    private final Map<String, Class<? extends Resource>> types;

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> types) {
        this.types = types;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        if (!annotations.isEmpty()) {
            return null;
        }
        final Class<?> rawType = Types.getRawType(type);
        if (rawType == JsonBuffer.class) {
            return new JsonBufferAdapter();
        }
        if (Document.class.isAssignableFrom(rawType)) {
            return new DocumentAdapter(rawType, new Codec(moshi)).nullSafe();
        }
        if (Resource.class.isAssignableFrom(rawType)) {
            return new ResourceAdapter(new Codec(moshi)).nullSafe();
        }
        return null;
    }

    public static final class Builder {

        private final Map<String, Class<? extends Resource>> types = new HashMap<>();

        public Builder add(Class<? extends Resource> resourceClass) {
            final JsonApi annotation = resourceClass.getAnnotation(JsonApi.class);
            if (annotation == null) {
                throw new IllegalArgumentException(resourceClass + " has no @JsonApi annotation");
            }
            if (types.containsKey(annotation.type())) {
                throw new IllegalArgumentException("type " + annotation.type() + " is registered twice");
            }
            types.put(annotation.type(), resourceClass);
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(new HashMap<>(types));
        }
    }

    private static final class JsonBufferAdapter extends JsonAdapter<JsonBuffer<?>> {
        @Override
        public JsonBuffer<?> fromJson(JsonReader reader) throws IOException {
            return new JsonBuffer<>(reader.readJsonValue());
        }

        @Override
        public void toJson(JsonWriter writer, JsonBuffer<?> value) throws IOException {
            writer.jsonValue(value == null ? null : value.value());
        }
    }

    private final class DocumentAdapter extends JsonAdapter<Document> {

        private final Class<?> documentClass;
        private final Codec codec;

        DocumentAdapter(Class<?> documentClass, Codec codec) {
            this.documentClass = documentClass;
            this.codec = codec;
        }

        @Override
        public Document fromJson(JsonReader reader) throws IOException {
            return codec.readDocument(documentClass, asMap(reader.readJsonValue()));
        }

        @Override
        public void toJson(JsonWriter writer, Document value) throws IOException {
            writer.jsonValue(codec.writeDocument(value));
        }
    }

    private final class ResourceAdapter extends JsonAdapter<Resource> {

        private final Codec codec;

        ResourceAdapter(Codec codec) {
            this.codec = codec;
        }

        @Override
        public Resource fromJson(JsonReader reader) throws IOException {
            return codec.readResource(asMap(reader.readJsonValue()), null);
        }

        @Override
        public void toJson(JsonWriter writer, Resource value) throws IOException {
            writer.jsonValue(codec.writeResource(value));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new JsonDataException("expected a JSON object but was " + value);
        }
        return (Map<String, Object>) value;
    }

    /** Reads and writes the JSON value trees of documents and resources. */
    private final class Codec {

        private final Moshi moshi;

        Codec(Moshi moshi) {
            this.moshi = moshi;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Document readDocument(Class<?> documentClass, Map<String, Object> json) {
            final Object data = json.get("data");
            final Document document;
            if (documentClass == Document.class) {
                document = data instanceof List ? new ArrayDocument<>() : new ObjectDocument<>();
            } else {
                document = (Document) newInstance(documentClass);
            }
            if (json.get("included") instanceof List) {
                for (Object item : (List<Object>) json.get("included")) {
                    document.include(readResource(asMap(item), document));
                }
            }
            if (document instanceof ArrayDocument && data instanceof List) {
                for (Object item : (List<Object>) data) {
                    ((ArrayDocument) document).add(readResource(asMap(item), document));
                }
            } else if (document instanceof ObjectDocument && data instanceof Map) {
                ((ObjectDocument) document).set(readResource(asMap(data), document));
            }
            if (json.get("errors") instanceof List) {
                final JsonAdapter<Error> errorAdapter = moshi.adapter(Error.class);
                for (Object item : (List<Object>) json.get("errors")) {
                    document.addError(errorAdapter.fromJsonValue(item));
                }
            }
            document.setMeta(buffer(json.get("meta")));
            document.setLinks(buffer(json.get("links")));
            return document;
        }

        Map<String, Object> writeDocument(Document document) {
            final Map<String, Object> json = new LinkedHashMap<>();
            if (document instanceof ArrayDocument) {
                final List<Object> data = new ArrayList<>();
                for (Object item : (ArrayDocument<?>) document) {
                    data.add(writeResourceOrIdentifier((ResourceIdentifier) item));
                }
                json.put("data", data);
            } else if (document instanceof ObjectDocument) {
                final ResourceIdentifier data = ((ObjectDocument<?>) document).get();
                json.put("data", data == null ? null : writeResourceOrIdentifier(data));
            }
            if (!document.getIncluded().isEmpty()) {
                final List<Object> included = new ArrayList<>();
                for (Resource resource : document.getIncluded()) {
                    included.add(writeResource(resource));
                }
                json.put("included", included);
            }
            if (document.hasError()) {
                final JsonAdapter<Error> errorAdapter = moshi.adapter(Error.class);
                final List<Object> errors = new ArrayList<>();
                for (Error error : document.getErrors()) {
                    errors.add(errorAdapter.toJsonValue(error));
                }
                json.put("errors", errors);
            }
            putBuffer(json, "meta", document.getMeta());
            putBuffer(json, "links", document.getLinks());
            return json;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Resource readResource(Map<String, Object> json, Document document) {
            final String type = (String) json.get("type");
            Class<? extends Resource> resourceClass = types.get(type);
            if (resourceClass == null) {
                resourceClass = types.get("default");
            }
            if (resourceClass == null) {
                throw new JsonDataException("no class registered for type " + type);
            }
            final Resource resource = newInstance(resourceClass);
            resource.setType(type);
            resource.setId(idString(json.get("id")));
            resource.setMeta(buffer(json.get("meta")));
            resource.setLinks(buffer(json.get("links")));
            resource.setDocument(document);
            final Map<String, Object> attributes = json.get("attributes") instanceof Map
                    ? asMap(json.get("attributes")) : new HashMap<>();
            final Map<String, Object> relationships = json.get("relationships") instanceof Map
                    ? asMap(json.get("relationships")) : new HashMap<>();
            try {
                for (Field field : fields(resourceClass)) {
                    final String name = nameOf(field);
                    if (Relationship.class.isAssignableFrom(field.getType())) {
                        if (!(relationships.get(name) instanceof Map)) {
                            continue;
                        }
                        final Map<String, Object> relationship = asMap(relationships.get(name));
                        final Object data = relationship.get("data");
                        final Relationship value;
                        if (HasMany.class.isAssignableFrom(field.getType())) {
                            final HasMany hasMany = new HasMany();
                            if (data instanceof List) {
                                for (Object item : (List<Object>) data) {
                                    hasMany.add(identifier(asMap(item)));
                                }
                            }
                            value = hasMany;
                        } else {
                            value = new HasOne(data instanceof Map ? identifier(asMap(data)) : null);
                        }
                        value.owner = resource;
                        value.setMeta(buffer(relationship.get("meta")));
                        value.setLinks(buffer(relationship.get("links")));
                        field.set(resource, value);
                    } else if (attributes.containsKey(name)) {
                        field.set(resource, moshi.adapter(field.getGenericType()).fromJsonValue(attributes.get(name)));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new JsonDataException(e);
            }
            return resource;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Map<String, Object> writeResource(Resource resource) {
            final Map<String, Object> json = writeIdentifier(resource);
            final Map<String, Object> attributes = new LinkedHashMap<>();
            final Map<String, Object> relationships = new LinkedHashMap<>();
            try {
                for (Field field : fields(resource.getClass())) {
                    final Object value = field.get(resource);
                    if (value == null) {
                        continue;
                    }
                    if (value instanceof HasMany) {
                        final List<Object> data = new ArrayList<>();
                        for (ResourceIdentifier identifier : (HasMany<?>) value) {
                            data.add(writeIdentifier(identifier));
                        }
                        relationships.put(nameOf(field), linkage(data));
                    } else if (value instanceof HasOne) {
                        final ResourceIdentifier identifier = ((HasOne<?>) value).getLinkage();
                        relationships.put(nameOf(field), linkage(identifier == null ? null : writeIdentifier(identifier)));
                    } else {
                        attributes.put(nameOf(field), ((JsonAdapter) moshi.adapter(field.getGenericType())).toJsonValue(value));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new JsonDataException(e);
            }
            if (!attributes.isEmpty()) {
                json.put("attributes", attributes);
            }
            if (!relationships.isEmpty()) {
                json.put("relationships", relationships);
            }
            putBuffer(json, "meta", resource.getMeta());
            putBuffer(json, "links", resource.getLinks());
            return json;
        }

        private Map<String, Object> writeResourceOrIdentifier(ResourceIdentifier identifier) {
            return identifier instanceof Resource ? writeResource((Resource) identifier) : writeIdentifier(identifier);
        }

        private Map<String, Object> writeIdentifier(ResourceIdentifier identifier) {
            final Map<String, Object> json = new LinkedHashMap<>();
            json.put("type", identifier.getType());
            if (identifier.getId() != null) {
                json.put("id", identifier.getId());
            }
            return json;
        }

        private Map<String, Object> linkage(Object data) {
            final Map<String, Object> json = new LinkedHashMap<>();
            json.put("data", data);
            return json;
        }

        private ResourceIdentifier identifier(Map<String, Object> json) {
            return new ResourceIdentifier((String) json.get("type"), idString(json.get("id")));
        }

        private JsonBuffer<Object> buffer(Object value) {
            return value == null ? null : new JsonBuffer<>(value);
        }

        private void putBuffer(Map<String, Object> json, String name, JsonBuffer<?> buffer) {
            if (buffer != null) {
                json.put(name, buffer.value());
            }
        }
    }

    /** Ids are strings; a number read from JSON keeps its integer form. */
    private static String idString(Object id) {
        if (id instanceof Double && ((Double) id) == Math.rint((Double) id)) {
            return String.valueOf(((Double) id).longValue());
        }
        return id == null ? null : String.valueOf(id);
    }

    private static String nameOf(Field field) {
        final Json json = field.getAnnotation(Json.class);
        return json != null ? json.name() : field.getName();
    }

    /** The attribute and relationship fields: the subclass fields below Resource. */
    private static List<Field> fields(Class<?> resourceClass) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> c = resourceClass; c != null && c != Resource.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                final int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static <T> T newInstance(Class<T> c) {
        try {
            final Constructor<T> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JsonDataException("cannot create " + c + ": it needs a no-argument constructor", e);
        }
    }
}
