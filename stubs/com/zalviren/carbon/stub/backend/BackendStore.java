/*
 * Stand-in for the app's backend server (its data): the app's real backend cannot be had, so this
 * in-memory store holds the resources the stand-in server answers from. It is loaded from a JSON
 * data file (stubs/backend-sample.json, or a path given in its place) and changed by every write.
 *
 * Data file: {"me": <user id answering requests without a known token>, "app": {...},
 * "resources": {"<json:api type>": [{"id", "attributes", "relationships", <private fields>}]}}.
 * Fields of a resource beside type/id/attributes/relationships are the server's own (event_id,
 * component_id, user_id, access_code, passphrase, ...) and are never sent.
 */
package com.zalviren.carbon.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class BackendStore {

    private static final Set<String> PUBLIC_MEMBERS = Set.of("type", "id", "attributes", "relationships");
    /** JSON:API types that show a stored resource under another type (the app's lighter resource classes). */
    private static final Map<String, String> VIEW_TYPES = Map.of("midi_events", "events", "mini_events", "events",
            "mini_users", "users", "question_users", "users", "mini_attendees", "attendees", "session_conflicts", "sessions");

    private final Map<String, List<JsonObject>> resources = new LinkedHashMap<>();
    private final JsonObject app;
    private final long me;
    private long lastId;

    public BackendStore(Path dataFile) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        app = root.has("app") ? root.getAsJsonObject("app") : new JsonObject();
        me = root.has("me") ? root.get("me").getAsLong() : 1L;
        JsonObject all = root.getAsJsonObject("resources");
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject resource = element.getAsJsonObject();
                resource.addProperty("type", entry.getKey());
                if (!resource.has("attributes")) resource.add("attributes", new JsonObject());
                lastId = Math.max(lastId, resource.get("id").getAsLong());
                list(entry.getKey()).add(resource);
            }
        }
    }

    public JsonObject app() {
        return app;
    }

    public long me() {
        return me;
    }

    public synchronized List<JsonObject> list(String type) {
        return resources.computeIfAbsent(type, t -> new ArrayList<>());
    }

    public synchronized List<JsonObject> find(String type, Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject resource : list(type)) {
            if (filter.test(resource)) found.add(resource);
        }
        return found;
    }

    /** The resource of the type and id; for a view type, the stored resource shown under that type. */
    public synchronized JsonObject get(String type, long id) {
        for (JsonObject resource : list(VIEW_TYPES.getOrDefault(type, type))) {
            if (resource.get("id").getAsLong() == id) return VIEW_TYPES.containsKey(type) ? as(type, resource) : resource;
        }
        return null;
    }

    /** The resource shown under another JSON:API type (a copy: writes go to the stored one). */
    public static JsonObject as(String type, JsonObject resource) {
        JsonObject view = resource.deepCopy();
        view.addProperty("type", type);
        return view;
    }

    public static List<JsonObject> as(String type, List<JsonObject> resources) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject resource : resources) views.add(as(type, resource));
        return views;
    }

    public synchronized JsonObject first(String type, Predicate<JsonObject> filter) {
        List<JsonObject> found = find(type, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds a new resource of the type with the next free id; its private fields follow in pairs. */
    public synchronized JsonObject add(String type, JsonObject attributes, Object... privateFields) {
        JsonObject resource = new JsonObject();
        resource.addProperty("type", type);
        resource.addProperty("id", String.valueOf(++lastId));
        resource.add("attributes", attributes);
        for (int i = 0; i < privateFields.length; i += 2) {
            put(resource, (String) privateFields[i], privateFields[i + 1]);
        }
        list(type).add(resource);
        return resource;
    }

    public synchronized boolean remove(String type, JsonObject resource) {
        return list(type).remove(resource);
    }

    public static long id(JsonObject resource) {
        return resource.get("id").getAsLong();
    }

    public static JsonObject attributes(JsonObject resource) {
        return resource.getAsJsonObject("attributes");
    }

    /** A private field of the resource, else the attribute of that name; null when neither is there. */
    public static JsonElement field(JsonObject resource, String name) {
        JsonElement value = resource.get(name);
        if (value == null || value.isJsonNull()) value = attributes(resource).get(name);
        return value == null || value.isJsonNull() ? null : value;
    }

    public static long longField(JsonObject resource, String name) {
        JsonElement value = field(resource, name);
        return value == null ? -1L : value.getAsLong();
    }

    public static String stringField(JsonObject resource, String name) {
        JsonElement value = field(resource, name);
        return value == null ? null : value.getAsString();
    }

    public static Predicate<JsonObject> where(String name, long value) {
        return resource -> longField(resource, name) == value;
    }

    public static void put(JsonObject object, String name, Object value) {
        if (value == null) object.add(name, null);
        else if (value instanceof JsonElement) object.add(name, (JsonElement) value);
        else if (value instanceof Number) object.addProperty(name, (Number) value);
        else if (value instanceof Boolean) object.addProperty(name, (Boolean) value);
        else object.addProperty(name, value.toString());
    }

    /** Points the relationship of the resource at another resource (to-one), shown under the type given. */
    public static void relate(JsonObject resource, String name, JsonObject target, String type) {
        if (!resource.has("relationships")) resource.add("relationships", new JsonObject());
        JsonObject data = new JsonObject();
        data.add("data", target == null ? null : identifier(as(type, target)));
        resource.getAsJsonObject("relationships").add(name, data);
    }

    public static JsonObject identifier(JsonObject resource) {
        JsonObject identifier = new JsonObject();
        identifier.addProperty("type", resource.get("type").getAsString());
        identifier.addProperty("id", resource.get("id").getAsString());
        return identifier;
    }

    /** The resources a relationship of the resource points at, as stored. */
    public synchronized List<JsonObject> related(JsonObject resource, String name) {
        List<JsonObject> found = new ArrayList<>();
        JsonObject relationships = resource.getAsJsonObject("relationships");
        JsonElement relationship = relationships == null ? null : relationships.get(name);
        if (relationship == null || !relationship.isJsonObject()) return found;
        JsonElement data = relationship.getAsJsonObject().get("data");
        List<JsonElement> identifiers = new ArrayList<>();
        if (data != null && data.isJsonArray()) data.getAsJsonArray().forEach(identifiers::add);
        else if (data != null && data.isJsonObject()) identifiers.add(data);
        for (JsonElement element : identifiers) {
            JsonObject target = get(element.getAsJsonObject().get("type").getAsString(),
                    element.getAsJsonObject().get("id").getAsLong());
            if (target != null) found.add(target);
        }
        return found;
    }

    /** The resource as a JSON:API resource object: its private fields left out. */
    public static JsonObject publicView(JsonObject resource) {
        JsonObject view = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : resource.entrySet()) {
            if (PUBLIC_MEMBERS.contains(entry.getKey())) view.add(entry.getKey(), entry.getValue().deepCopy());
        }
        view.addProperty("id", resource.get("id").getAsString());
        return view;
    }

    /** A JSON:API document: one resource or a list as data, and every resource they reach as included. */
    public synchronized JsonObject document(Object data) {
        JsonObject document = new JsonObject();
        Set<JsonObject> reached = new LinkedHashSet<>();
        List<JsonObject> primary = new ArrayList<>();
        if (data instanceof JsonObject) {
            primary.add((JsonObject) data);
            document.add("data", publicView((JsonObject) data));
        } else {
            JsonArray array = new JsonArray();
            for (Object resource : (List<?>) data) {
                primary.add((JsonObject) resource);
                array.add(publicView((JsonObject) resource));
            }
            document.add("data", array);
        }
        for (JsonObject resource : primary) reach(resource, reached);
        reached.removeAll(primary);
        JsonArray included = new JsonArray();
        for (JsonObject resource : reached) included.add(publicView(resource));
        if (included.size() > 0) document.add("included", included);
        return document;
    }

    private void reach(JsonObject resource, Set<JsonObject> reached) {
        if (!reached.add(resource) || !resource.has("relationships")) return;
        for (String name : resource.getAsJsonObject("relationships").keySet()) {
            for (JsonObject target : related(resource, name)) reach(target, reached);
        }
    }

    /**
     * The resource as a plain JSON object for the app's Gson models: id, its attributes, and each
     * relationship as the related object (or list), to the given depth.
     */
    public synchronized JsonObject plain(JsonObject resource, int depth) {
        JsonObject plain = attributes(resource).deepCopy();
        plain.addProperty("id", id(resource));
        if (depth > 0 && resource.has("relationships")) {
            for (Map.Entry<String, JsonElement> entry : resource.getAsJsonObject("relationships").entrySet()) {
                JsonElement data = entry.getValue().getAsJsonObject().get("data");
                List<JsonObject> targets = related(resource, entry.getKey());
                if (data != null && data.isJsonArray()) {
                    JsonArray array = new JsonArray();
                    for (JsonObject target : targets) array.add(plain(target, depth - 1));
                    plain.add(entry.getKey(), array);
                } else if (!targets.isEmpty()) {
                    plain.add(entry.getKey(), plain(targets.get(0), depth - 1));
                }
            }
        }
        return plain;
    }

    public JsonArray plainList(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject resource : list) array.add(plain(resource, 2));
        return array;
    }
}
