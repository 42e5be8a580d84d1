/*
 * Stand-in for the app's backend server: the endpoints, one per method of the app's Retrofit
 * services (provider.network.service) at the paths they declare, plus the GraphQL endpoint of
 * AnnouncementListQuery. Each reads from or writes to the BackendStore.
 * JSON:API documents answer the methods whose results the app parses through moshi-jsonapi
 * (Carbon*Document); plain JSON with a "meta" ret code answers the Gson responses.
 */
package com.zalviren.carbon.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalviren.carbon.stub.backend.BackendServer.Reply;
import com.zalviren.carbon.stub.backend.BackendServer.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zalviren.carbon.stub.backend.BackendStore.attributes;
import static com.zalviren.carbon.stub.backend.BackendStore.field;
import static com.zalviren.carbon.stub.backend.BackendStore.id;
import static com.zalviren.carbon.stub.backend.BackendStore.longField;
import static com.zalviren.carbon.stub.backend.BackendStore.put;
import static com.zalviren.carbon.stub.backend.BackendStore.stringField;
import static com.zalviren.carbon.stub.backend.BackendStore.where;

class BackendRoutes {

    /** Ret codes the app checks: a join succeeds with 2407, 2408 or 2412 and fails with any other. */
    static final String JOINED = "2407";
    static final String ALREADY_JOINED = "2408";
    static final String WRONG_PASSPHRASE = "2409";
    static final String SESSION_CONFLICT = "v4/sessions#join#session_conflict";
    static final String TOO_MANY_ATTEMPTS = "v4/access_attempts#too_many";
    /** Failed access-code or passphrase attempts after which the pre-checks refuse. */
    static final int MAX_FAILED_ATTEMPTS = 5;
    static final int PAGE_SIZE = 25;

    private static final String COMPONENT = "v4/events/{event_id}/components/{component_id}";

    private final BackendStore store;
    private final Map<String, Integer> failedAttempts = new HashMap<>();
    private final Map<String, Set<Long>> watchers = new HashMap<>();

    BackendRoutes(BackendStore store) {
        this.store = store;
    }

    void register(BackendServer s) {
        // app and misc (EventService)
        s.route("GET", "v4/apps/{app_id}/version", r -> plain("version", store.app()));
        s.route("POST", "v4/apps/{app_id}/reviews", r -> record("reviews", r));
        s.route("GET", "v4/users/me/refer_identifier", r -> plain("identifier", "refer-" + id(r.user)));
        s.route("POST", "v4/rooms", this::room);
        s.route("POST", "v4/stream_watchers", this::streamWatcher);
        // events
        s.route("GET", "v4/events", r -> {
            List<JsonObject> mine = myEvents(r.user);
            return page(r, BackendStore.as("midi_events", store.find("events", e -> stringField(e, "access_code") == null || mine.contains(e))));
        });
        s.route("GET", "v4/events/attended", r -> page(r, BackendStore.as("midi_events", myEvents(r.user))));
        s.route("GET", "v4/events/featured", r -> plain("events", store.plainList(
                store.find("events", e -> field(e, "featured") != null && field(e, "featured").getAsBoolean()))));
        s.route("GET", "v4/events/search", this::search);
        s.route("GET", "v4/events/access_code/pre_check", r -> preCheck("access_code"));
        s.route("GET", "v4/events/{event_id}", r -> doc(event(r)));
        s.route("GET", "v4/events/{event_id}/pre_check", r -> preCheck("event_" + r.id("event_id")));
        s.route("GET", "v4/events/{event_id}/overview", r -> plain("description",
                one("descriptions", where("event_id", id(event(r))))));
        s.route("POST", "v4/events/{event_id}/join", this::joinEvent);
        s.route("POST", "v4/events/{event_id}/contact_planner", r -> record("planner_messages", r));
        s.route("GET", "v4/events/{event_id}/components", r -> doc(sorted(store.find("components",
                where("event_id", id(event(r)))), "order_value")));
        s.route("GET", COMPONENT, r -> doc(component(r)));
        // children of an event or a component
        s.route("GET", "v4/events/{event_id}/items", r -> page(r, since(r, withIds(r, store.find("items", where("event_id", r.id("event_id")))))));
        s.route("GET", "v4/events/{event_id}/sessions", r -> page(r, since(r, withIds(r, store.find("sessions", where("event_id", r.id("event_id")))))));
        s.route("GET", "v4/events/{event_id}/live_streams/{live_stream_id}", r -> plain("live_stream",
                one("live_streams", where("event_id", r.id("event_id")).and(res -> id(res) == r.id("live_stream_id")
                        || longField(res, "component_id") == r.id("live_stream_id")))));
        s.route("GET", "v4/events/{event_id}/attendees/me", r -> doc(myAttendee(r.id("event_id"), r.user)));
        s.route("GET", "v4/events/{event_id}/attendees/{attendee_id}", r -> doc(child("attendees", r, "attendee_id")));
        s.route("GET", "v4/events/{event_id}/attendees", this::attendees);
        s.route("POST", "v4/events/{event_id}/attendees/{attendee_id}/contact", r -> {
            child("attendees", r, "attendee_id");
            return record("attendee_contacts", r);
        });
        s.route("GET", COMPONENT + "/items/user_specific", r -> doc(exchanges("item_exchanges", "item_id", "items", r)));
        s.route("GET", COMPONENT + "/sessions/user_specific", r -> doc(exchanges("session_exchanges", "session_id", "sessions", r)));
        s.route("GET", COMPONENT + "/posts/user_specific", this::wallUserSpecific);
        for (String type : new String[]{"items", "sessions", "posts"}) {
            s.route("GET", COMPONENT + "/" + type, r -> page(r, since(r, sorted(componentChildren(type, r), "order_value"))));
            s.route("GET", COMPONENT + "/" + type + "/{child_id}", r -> doc(child(type, r, "child_id")));
        }
        s.route("GET", COMPONENT + "/social_accounts", r -> doc(componentChildren("social_accounts", r)));
        s.route("GET", COMPONENT + "/social_accounts/{child_id}", r -> doc(child("social_accounts", r, "child_id")));
        s.route("GET", COMPONENT + "/web_item", r -> doc(one("web_items", inComponent(r))));
        s.route("GET", COMPONENT + "/qr_item", r -> doc(one("qr_items", inComponent(r))));
        String[][] plainChildren = {{"announcements", "announcement"}, {"maps", "map"}, {"regions", "region"},
                {"tracks", "track"}, {"video_rooms", "video_room"}};
        for (String[] names : plainChildren) {
            s.route("GET", COMPONENT + "/" + names[0], r -> plain(names[0], store.plainList(componentChildren(names[0], r))));
            s.route("GET", COMPONENT + "/" + names[0] + "/{child_id}", r -> plain(names[1], child(names[0], r, "child_id")));
        }
        // items (ItemService)
        s.route("POST", "v4/events/{event_id}/items/{item_id}/owners/{owner_id}/contact", r -> record("item_contacts", r));
        s.route("PUT", "v4/events/{event_id}/owners/{owner_id}/items/{item_id}/bookmark", r -> exchange("item", r, "bookmark"));
        s.route("PUT", "v4/events/{event_id}/owners/{owner_id}/items/{item_id}/note", r -> exchange("item", r, "note"));
        s.route("PUT", "v4/events/{event_id}/owners/{owner_id}/items/{item_id}/rating", r -> exchange("item", r, "rating"));
        // sessions (SessionService)
        s.route("GET", COMPONENT + "/sessions/{session_id}/attendees", this::sessionAttendees);
        s.route("POST", COMPONENT + "/sessions/{session_id}/watch_on_desktop", r -> record("watch_on_desktop_links", r));
        s.route("PUT", COMPONENT + "/sessions/{session_id}/join", this::joinSession);
        s.route("PUT", COMPONENT + "/sessions/{session_id}/note", r -> exchange("session", r, "note"));
        s.route("PUT", COMPONENT + "/sessions/{session_id}/rating", r -> exchange("session", r, "rating"));
        s.route("PUT", COMPONENT + "/sessions/{session_id}/reminder", r -> exchange("session", r, "reminder"));
        // Q&A and polls of a component, a session or a live stream
        String[][] owners = {{"", "component_id"}, {"/sessions/{owner_id}", "session_id"}, {"/live_streams/{owner_id}", "live_stream_id"}};
        for (String[] owner : owners) {
            String qa = COMPONENT + (owner[0].isEmpty() ? "/qa_item" : owner[0]) + "/question_and_answer";
            s.route("GET", qa, owned(owner[1], r -> doc(questionAndAnswer(r))));
            s.route("GET", qa + "/questions", owned(owner[1], r -> page(r, questions(r, false))));
            s.route("GET", qa + "/questions/waiting", owned(owner[1], r -> page(r, questions(r, true))));
            s.route("GET", qa + "/questions/{question_id}", owned(owner[1], r -> doc(question(r))));
            s.route("POST", qa + "/questions", owned(owner[1], this::askQuestion));
            String polls = COMPONENT + owner[0] + "/polls";
            s.route("GET", polls, owned(owner[1], r -> plain("polls", pollList(r))));
            s.route("GET", polls + "/answers", owned(owner[1], this::pollAnswers));
            s.route("GET", polls + "/{poll_id}", owned(owner[1], r -> plain("poll", poll(r))));
            s.route("POST", polls + "/{poll_id}/vote", owned(owner[1], this::vote));
        }
        // accounts (AccountService)
        s.route("GET", "v4/accounts", r -> plain("accounts", store.plainList(store.find("accounts", where("user_id", id(r.user))))));
        s.route("POST", "v4/accounts", r -> plain("account", store.add("accounts", accountAttributes(r.body), "user_id", id(r.user))));
        s.route("GET", "v4/accounts/{account_id}", r -> plain("account", account(r)));
        s.route("PUT", "v4/accounts/{account_id}", r -> {
            JsonObject account = account(r);
            accountAttributes(r.body).entrySet().forEach(e -> attributes(account).add(e.getKey(), e.getValue()));
            return plain("account", account);
        });
        s.route("DELETE", "v4/accounts/{account_id}", r -> {
            store.remove("accounts", account(r));
            return plain("account", null);
        });
        // meetings (MeetingService)
        // a declined offer is no meeting of the user's any more
        s.route("GET", "v4/meetings", r -> doc(store.find("meetings", m -> isParty(m, id(r.user))
                && !"declined".equals(stringField(m, "status")))));
        s.route("POST", "v4/meetings", this::offerMeeting);
        s.route("GET", "v4/meetings/{meeting_id}", r -> doc(meeting(r)));
        s.route("PUT", "v4/meetings/{meeting_id}/respond", r -> {
            JsonObject meeting = meeting(r);
            put(attributes(meeting), "status", firstValue(r.body, "accept").getAsBoolean() ? "accepted" : "declined");
            return doc(meeting);
        });
        s.route("DELETE", "v4/meetings/{meeting_id}", r -> {
            JsonObject meeting = meeting(r);
            store.remove("meetings", meeting);
            return doc(meeting);
        });
        // users (UserService)
        s.route("GET", "v4/users/me", r -> doc(r.user));
        s.route("PUT", "v4/users/me", r -> doc(updateUser(r.user, r.body)));
        s.route("POST", "v4/users", this::createUser);
        s.route("DELETE", "v4/users/{user_id}", this::deleteUser);
        s.route("POST", "v4/users/custom_token", this::customToken);
        s.route("POST", "v4/users/logout", r -> plain("user", null));
        s.route("GET", "v4/users/me/terms_version", r -> termsVersion(r.user));
        s.route("PUT", "v4/users/me/terms_version", r -> {
            put(r.user, "terms_version", Long.parseLong(r.query.get("version")));
            return termsVersion(r.user);
        });
        // connections (ConnectionService)
        s.route("GET", "v4/connections", r -> doc(connections(r.user, r.query.get("status"))));
        s.route("POST", "v4/connections/export", r -> record("connection_exports", r));
        s.route("GET", "v4/connections/{connection_id}", r -> doc(connectionView(connection(r), r.user)));
        s.route("PUT", "v4/connections/{connection_id}/bookmark", r -> connectionWrite(r, "is_bookmarked", firstValue(r.body, "bookmark")));
        s.route("PUT", "v4/connections/{connection_id}/note", r -> connectionWrite(r, "note", firstValue(r.body, "note")));
        s.route("POST", "v4/attendees/{attendee_id}/connection", this::connect);
        s.route("DELETE", "v4/attendees/{attendee_id}/connection", this::disconnect);
        // video chats (VideoChatService)
        s.route("POST", "video_chats", this::sendVideoChat);
        s.route("POST", "video_chats/{video_chat_id}/join", r -> joinVideoChat(
                found(store.get("video_chats", r.id("video_chat_id")), "video chat"), r.user));
        s.route("POST", "events/{event_id}/components/{component_id}/video_rooms/{video_room_id}/join",
                r -> joinVideoChat(child("video_rooms", r, "video_room_id"), r.user));
        // GraphQL (AnnouncementListQuery)
        s.route("POST", "graphql", this::graphQl);
    }

    // ---- reads

    private JsonObject event(Request r) {
        return found(store.get("events", r.id("event_id")), "event");
    }

    private String gathering(JsonObject event) {
        return stringField(event, "gathering_type");
    }

    private JsonObject component(Request r) {
        JsonObject component = store.get("components", r.id("component_id"));
        return found(component != null && longField(component, "event_id") == r.id("event_id") ? component : null, "component");
    }

    private Predicate<JsonObject> inComponent(Request r) {
        long componentId = id(component(r));
        return where("component_id", componentId);
    }

    private List<JsonObject> componentChildren(String type, Request r) {
        return store.find(type, inComponent(r));
    }

    private JsonObject child(String type, Request r, String idName) {
        JsonObject child = store.get(type, r.id(idName));
        boolean inPlace = child != null && longField(child, "event_id") == r.id("event_id")
                && (!r.path.containsKey("component_id") || longField(child, "component_id") == r.id("component_id"));
        return found(inPlace ? child : null, type.replace('_', ' ').replaceAll("s$", ""));
    }

    private JsonObject one(String type, Predicate<JsonObject> filter) {
        return found(store.first(type, filter), type.replace('_', ' ').replaceAll("s$", ""));
    }

    private List<JsonObject> myEvents(JsonObject user) {
        Set<Long> eventIds = new HashSet<>();
        for (JsonObject attendee : store.find("attendees", where("user_id", id(user)))) {
            eventIds.add(longField(attendee, "event_id"));
        }
        return store.find("events", e -> eventIds.contains(id(e)));
    }

    private JsonObject myAttendee(long eventId, JsonObject user) {
        return found(store.first("attendees", where("event_id", eventId).and(where("user_id", id(user)))), "attendee");
    }

    /** Keeps the ones the "filter[id]" query names (ids separated by commas), when one is given. */
    private List<JsonObject> withIds(Request r, List<JsonObject> list) {
        String ids = r.query.get("filter[id]");
        if (ids == null) return list;
        List<String> wanted = List.of(ids.split(","));
        list.removeIf(res -> !wanted.contains(String.valueOf(id(res))));
        return list;
    }

    /** Keeps what changed at or after the "updated_since" query (seconds), when one is given. */
    private List<JsonObject> since(Request r, List<JsonObject> list) {
        String since = r.query.get("updated_since");
        if (since == null) return list;
        long from = Long.parseLong(since);
        list.removeIf(res -> longField(res, "updated_at") < from);
        return list;
    }

    private List<JsonObject> sorted(List<JsonObject> list, String attribute) {
        list.sort(Comparator.comparingLong(res -> longField(res, attribute)));
        return list;
    }

    private Reply search(Request r) {
        String accessCode = r.query.get("access_code");
        if (accessCode != null) {
            List<JsonObject> events = store.find("events", e -> accessCode.equalsIgnoreCase(stringField(e, "access_code")));
            failedAttempts.merge("access_code", events.isEmpty() ? 1 : 0, Integer::sum);
            return plain("events", store.plainList(events));
        }
        String query = r.query.getOrDefault("query", "").toLowerCase();
        String type = r.query.get("type");
        List<JsonObject> events = store.find("events", e -> stringField(e, "access_code") == null
                && (!"event".equals(type) && !"community".equals(type) || type.equals(gathering(e)))
                && String.valueOf(stringField(e, "name")).toLowerCase().contains(query));
        int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        int from = Math.min(events.size(), (page - 1) * PAGE_SIZE);
        return plain("events", store.plainList(events.subList(from, Math.min(events.size(), from + PAGE_SIZE))));
    }

    private Reply preCheck(String key) {
        if (failedAttempts.getOrDefault(key, 0) >= MAX_FAILED_ATTEMPTS) {
            JsonObject meta = new JsonObject();
            meta.addProperty("failed_attempts", failedAttempts.get(key));
            return Reply.ok(Reply.errors(429, TOO_MANY_ATTEMPTS, "Too many attempts",
                    "Too many wrong codes. Please try again later.", meta));
        }
        return Reply.ok(new JsonObject());
    }

    private Reply attendees(Request r) {
        long eventId = id(event(r));
        List<JsonObject> attendees = store.find("attendees", where("event_id", eventId));
        String badgeIds = r.query.get("badge_ids");
        if (badgeIds != null && !badgeIds.isEmpty()) {
            Set<Long> wanted = new HashSet<>();
            for (String badgeId : badgeIds.split(",")) wanted.add(Long.parseLong(badgeId.trim()));
            attendees.removeIf(a -> {
                List<JsonObject> badges = store.related(a, "badges");
                if (badges.isEmpty()) return !wanted.contains(-1L);
                return badges.stream().noneMatch(b -> wanted.contains(id(b)));
            });
        }
        String sort = r.query.get("sort");
        if (sort != null) {
            attendees.sort(Comparator.comparing(a -> {
                JsonObject user = store.get("users", longField(a, "user_id"));
                return user == null ? "" : String.valueOf(stringField(user, sort)).toLowerCase();
            }));
        }
        return page(r, attendees);
    }

    private Reply sessionAttendees(Request r) {
        JsonObject session = child("sessions", r, "session_id");
        Set<Long> userIds = new HashSet<>();
        for (JsonObject exchange : store.find("session_exchanges", where("session_id", id(session)))) {
            JsonElement joined = field(exchange, "is_attending");
            if (joined != null && joined.getAsBoolean()) userIds.add(longField(exchange, "user_id"));
        }
        return page(r, store.find("attendees", where("event_id", r.id("event_id"))
                .and(a -> userIds.contains(longField(a, "user_id")))));
    }

    private List<JsonObject> exchanges(String type, String childKey, String childType, Request r) {
        Set<Long> childIds = new HashSet<>();
        for (JsonObject child : componentChildren(childType, r)) childIds.add(id(child));
        return store.find(type, where("user_id", id(r.user)).and(e -> childIds.contains(longField(e, childKey))));
    }

    private Reply wallUserSpecific(Request r) {
        JsonObject attributes = new JsonObject();
        for (String action : new String[]{"liked", "commented", "reported"}) {
            JsonArray ids = new JsonArray();
            for (JsonObject post : componentChildren("posts", r)) {
                JsonElement users = field(post, action + "_by");
                if (users == null) continue;
                for (JsonElement user : users.getAsJsonArray()) {
                    if (user.getAsLong() == id(r.user)) ids.add(id(post));
                }
            }
            attributes.add(action + "_post_ids", ids);
        }
        JsonObject wall = new JsonObject();
        wall.addProperty("type", "wall_user_specifics");
        wall.addProperty("id", String.valueOf(r.id("component_id")));
        wall.add("attributes", attributes);
        return doc(wall);
    }

    private JsonObject questionAndAnswer(Request r) {
        long componentId = id(component(r));
        String ownerKey = ownerKey(r);
        long ownerId = r.path.containsKey("owner_id") ? r.id("owner_id") : componentId;
        return one("question_and_answers", where("component_id", componentId).and(where(ownerKey, ownerId)));
    }

    /** A Q&A or poll endpoint of an owner: the component, a session or a live stream (its private field). */
    private static BackendServer.Handler owned(String ownerKey, BackendServer.Handler handler) {
        return r -> {
            r.path.put("owner_key", ownerKey);
            return handler.handle(r);
        };
    }

    private static String ownerKey(Request r) {
        return r.path.get("owner_key");
    }

    private List<JsonObject> questions(Request r, boolean waiting) {
        long qaId = id(questionAndAnswer(r));
        long userId = id(r.user);
        List<JsonObject> questions = store.find("questions", where("question_and_answer_id", qaId)
                .and(q -> waiting ? "waiting".equals(stringField(q, "status")) && longField(q, "user_id") == userId
                        : !"waiting".equals(stringField(q, "status"))));
        questions.sort(Comparator.comparingLong(q -> -longField(q, "created_at")));
        return questions;
    }

    private JsonObject question(Request r) {
        JsonObject question = store.get("questions", r.id("question_id"));
        long qaId = id(questionAndAnswer(r));
        return found(question != null && longField(question, "question_and_answer_id") == qaId ? question : null, "question");
    }

    private JsonArray pollList(Request r) {
        long componentId = id(component(r));
        String ownerKey = ownerKey(r);
        long ownerId = r.path.containsKey("owner_id") ? r.id("owner_id") : componentId;
        return store.plainList(store.find("polls", where("component_id", componentId).and(where(ownerKey, ownerId))));
    }

    private JsonObject poll(Request r) {
        JsonObject poll = store.get("polls", r.id("poll_id"));
        boolean inPlace = poll != null && longField(poll, "component_id") == r.id("component_id")
                && (!r.path.containsKey("owner_id") || longField(poll, ownerKey(r)) == r.id("owner_id"));
        return found(inPlace ? poll : null, "poll");
    }

    private Reply pollAnswers(Request r) {
        Set<Long> pollIds = new HashSet<>();
        for (JsonElement poll : pollList(r)) pollIds.add(poll.getAsJsonObject().get("id").getAsLong());
        return plain("answers", store.plainList(store.find("poll_answers", where("user_id", id(r.user))
                .and(a -> pollIds.contains(longField(a, "poll_id"))))));
    }

    private JsonObject account(Request r) {
        JsonObject account = store.get("accounts", r.id("account_id"));
        return found(account != null && longField(account, "user_id") == id(r.user) ? account : null, "account");
    }

    private JsonObject meeting(Request r) {
        JsonObject meeting = store.get("meetings", r.id("meeting_id"));
        return found(meeting != null && isParty(meeting, id(r.user)) ? meeting : null, "meeting");
    }

    private static boolean isParty(JsonObject meeting, long userId) {
        return longField(meeting, "source_id") == userId || longField(meeting, "target_id") == userId;
    }

    private Reply termsVersion(JsonObject user) {
        JsonObject response = new JsonObject();
        long current = store.app().has("terms_version") ? store.app().get("terms_version").getAsLong() : 1L;
        response.addProperty("current_version", current);
        response.addProperty("is_confirm_required", longField(user, "terms_version") < current);
        response.add("meta", meta("200", null, null));
        return Reply.ok(response);
    }

    /** Connections of the user, "accepted", "incoming" (pending to the user) or "outgoing". */
    private List<JsonObject> connections(JsonObject user, String status) {
        long userId = id(user);
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject connection : store.find("connections", c -> longField(c, "source_id") == userId || longField(c, "target_id") == userId)) {
            boolean pending = "pending".equals(stringField(connection, "status"));
            boolean outgoing = longField(connection, "source_id") == userId;
            boolean wanted = status == null || ("accepted".equals(status) && !pending)
                    || ("incoming".equals(status) && pending && !outgoing) || ("outgoing".equals(status) && pending && outgoing);
            if (wanted) views.add(connectionView(connection, user));
        }
        return views;
    }

    /** The connection as the user sees it: its "user" is the other side. */
    private JsonObject connectionView(JsonObject connection, JsonObject user) {
        JsonObject view = connection.deepCopy();
        long other = longField(connection, "source_id") == id(user) ? longField(connection, "target_id") : longField(connection, "source_id");
        BackendStore.relate(view, "user", store.get("users", other), "users");
        return view;
    }

    /** The app keys a connection by the other user's id (Connection.fromConnectionJsonApi). */
    private JsonObject connection(Request r) {
        long other = r.id("connection_id");
        return found(store.first("connections", c -> isBetween(c, id(r.user), other)), "connection");
    }

    // ---- writes

    private Reply record(String type, Request r) {
        JsonObject attributes = r.body.deepCopy();
        r.query.forEach(attributes::addProperty);
        attributes.addProperty("created_at", System.currentTimeMillis() / 1000);
        store.add(type, attributes, "user_id", id(r.user), "path", r.path.toString());
        return plain("result", null);
    }

    private Reply room(Request r) {
        // Users who shake at about the same place (coordinates rounded to 3 decimals) meet in one room.
        double latitude = Double.parseDouble(firstValue(r.body, "latitude").getAsString());
        double longitude = Double.parseDouble(firstValue(r.body, "longitude").getAsString());
        return plain("room_id", String.format(java.util.Locale.ROOT, "room_%.3f_%.3f", latitude, longitude));
    }

    private Reply streamWatcher(Request r) {
        String streamId = firstValue(r.body, "stream").getAsString();
        Set<Long> users = watchers.computeIfAbsent(streamId, k -> new HashSet<>());
        users.add(id(r.user));
        JsonObject response = new JsonObject();
        response.addProperty("viewer_count", users.size());
        response.addProperty("is_viewer_count_enabled", true);
        response.add("meta", meta("200", null, null));
        return Reply.ok(response);
    }

    private Reply joinEvent(Request r) {
        JsonObject event = event(r);
        String key = "event_" + id(event);
        String passphrase = stringField(event, "passphrase");
        JsonElement given = firstValue(r.body, "passphrase");
        if (passphrase != null && (given == null || !passphrase.equals(given.getAsString()))) {
            failedAttempts.merge(key, 1, Integer::sum);
            JsonObject response = new JsonObject();
            response.add("meta", meta(WRONG_PASSPHRASE, "Wrong password", "The password for this event is not correct."));
            return Reply.ok(response);
        }
        failedAttempts.remove(key);
        JsonObject attendee = store.first("attendees", where("event_id", id(event)).and(where("user_id", id(r.user))));
        String code = ALREADY_JOINED;
        if (attendee == null) {
            attendee = store.add("attendees", new JsonObject(), "event_id", id(event), "user_id", id(r.user));
            BackendStore.relate(attendee, "user", r.user, "users");
            code = JOINED;
        }
        JsonObject response = new JsonObject();
        response.add("attendee", store.plain(attendee, 2));
        response.add("meta", meta(code, null, null));
        return Reply.ok(response);
    }

    /** Writes the user's bookmark, note, rating or reminder on an item or a session, and answers the exchange. */
    private Reply exchange(String kind, Request r, String what) {
        String idName = kind + "_id";
        JsonObject child = child(kind + "s", r, idName);
        JsonObject exchange = exchangeOf(kind, id(child), id(r.user));
        JsonObject attributes = attributes(exchange);
        switch (what) {
            case "bookmark":
                put(attributes, "is_bookmark", firstValue(r.body, "bookmark"));
                break;
            case "note":
                put(attributes, "note", firstValue(r.body, "note"));
                break;
            case "reminder":
                put(attributes, "reminder_time", firstValue(r.body, "reminder"));
                break;
            default:
                put(attributes, "rating", firstValue(r.body, "rating"));
                put(attributes, "review", firstValue(r.body, "review"));
                put(attributes, "is_rating_anonymous", firstValue(r.body, "anonymous"));
                return doc(rated(kind, child, exchange));
        }
        return doc(exchange);
    }

    private JsonObject exchangeOf(String kind, long childId, long userId) {
        String type = kind + "_exchanges";
        JsonObject exchange = store.first(type, where(kind + "_id", childId).and(where("user_id", userId)));
        if (exchange == null) {
            JsonObject attributes = new JsonObject();
            attributes.addProperty(kind + "_id", childId);
            exchange = store.add(type, attributes, kind + "_id", childId, "user_id", userId);
        }
        return exchange;
    }

    /** The exchange with the item's or session's rating summary (average and count over every user). */
    private JsonObject rated(String kind, JsonObject child, JsonObject exchange) {
        long sum = 0;
        int count = 0;
        for (JsonObject other : store.find(kind + "_exchanges", where(kind + "_id", id(child)))) {
            JsonElement rating = field(other, "rating");
            if (rating != null) {
                sum += rating.getAsLong();
                count++;
            }
        }
        JsonObject summary = store.first(kind + "_rates", where(kind + "_id", id(child)));
        if (summary == null) summary = store.add(kind + "_rates", new JsonObject(), kind + "_id", id(child));
        put(attributes(summary), "average_rating", count == 0 ? 0.0 : (double) sum / count);
        put(attributes(summary), "rating_count", count);
        put(attributes(child), "average_rating", count == 0 ? 0.0 : (double) sum / count);
        put(attributes(child), "rating_count", count);
        JsonObject view = exchange.deepCopy();
        view.addProperty("type", kind + "_exchange_rates");
        BackendStore.relate(view, kind + "_rate", summary, kind + "_rates");
        return view;
    }

    /** Joins or leaves a session; joining one that overlaps another joined session of the event is refused. */
    private Reply joinSession(Request r) {
        JsonObject session = child("sessions", r, "session_id");
        long userId = id(r.user);
        JsonObject exchange = exchangeOf("session", id(session), userId);
        boolean join = firstValue(r.body, "join").getAsBoolean();
        List<JsonObject> conflicts = new ArrayList<>();
        if (join) {
            for (JsonObject other : store.find("session_exchanges", where("user_id", userId))) {
                JsonObject otherSession = store.get("sessions", longField(other, "session_id"));
                JsonElement joined = field(other, "is_attending");
                if (otherSession != null && otherSession != session && joined != null && joined.getAsBoolean()
                        && longField(otherSession, "start_time") < longField(session, "end_time")
                        && longField(session, "start_time") < longField(otherSession, "end_time")) {
                    conflicts.add(otherSession);
                }
            }
        }
        if (conflicts.isEmpty()) {
            put(attributes(exchange), "is_attending", join);
            JsonElement reminder = firstValue(r.body, "reminder");
            if (reminder != null) put(attributes(exchange), "reminder_time", reminder);
        }
        JsonObject summary = store.first("session_joins", where("session_id", id(session)));
        if (summary == null) summary = store.add("session_joins", new JsonObject(), "session_id", id(session));
        int count = 0;
        for (JsonObject other : store.find("session_exchanges", where("session_id", id(session)))) {
            JsonElement joined = field(other, "is_attending");
            if (joined != null && joined.getAsBoolean()) count++;
        }
        put(attributes(summary), "attendee_count", count);
        put(attributes(session), "attendee_count", count);
        JsonObject view = exchange.deepCopy();
        view.addProperty("type", "session_exchange_joins");
        BackendStore.relate(view, "session_join", summary, "session_joins");
        JsonObject document = store.document(view);
        if (!conflicts.isEmpty()) {
            JsonObject meta = new JsonObject();
            meta.add("data", store.document(BackendStore.as("session_conflicts", conflicts)).get("data"));
            document.add("errors", Reply.errors(409, SESSION_CONFLICT, "Session conflict",
                    "This session overlaps another session in your agenda.", meta).get("errors"));
        }
        return Reply.ok(document);
    }

    private Reply askQuestion(Request r) {
        JsonObject qa = questionAndAnswer(r);
        JsonElement moderated = field(qa, "is_moderated");
        JsonObject attributes = new JsonObject();
        put(attributes, "text", firstValue(r.body, "question"));
        put(attributes, "is_anonymous", firstValue(r.body, "anonymous"));
        attributes.addProperty("status", moderated != null && moderated.getAsBoolean() ? "waiting" : "approved");
        attributes.addProperty("created_at", System.currentTimeMillis() / 1000);
        JsonObject question = store.add("questions", attributes, "question_and_answer_id", id(qa), "user_id", id(r.user));
        BackendStore.relate(question, "user", r.user, "question_users");
        return doc(question);
    }

    /** Records the user's answer to a poll (one per user: a new vote replaces the old) and recounts. */
    private Reply vote(Request r) {
        JsonObject poll = poll(r);
        long optionId = firstValue(r.body, "option").getAsLong();
        JsonArray options = attributes(poll).getAsJsonArray("options");
        JsonObject chosen = null;
        for (JsonElement option : options) {
            if (option.getAsJsonObject().get("id").getAsLong() == optionId) chosen = option.getAsJsonObject();
        }
        found(chosen, "poll option");
        JsonObject answer = store.first("poll_answers", where("poll_id", id(poll)).and(where("user_id", id(r.user))));
        if (answer == null) answer = store.add("poll_answers", new JsonObject(), "poll_id", id(poll), "user_id", id(r.user));
        put(attributes(answer), "poll_id", id(poll));
        put(attributes(answer), "option_id", optionId);
        for (JsonElement option : options) {
            long id = option.getAsJsonObject().get("id").getAsLong();
            int votes = store.find("poll_answers", where("poll_id", id(poll)).and(where("option_id", id))).size();
            option.getAsJsonObject().addProperty("vote_count", votes);
        }
        return plain("poll", poll);
    }

    /** An account's type and detail; without either (or with a blank detail) the request is refused. */
    private JsonObject accountAttributes(JsonObject body) {
        JsonElement detail = firstValue(body, "detail");
        if (firstValue(body, "type_id") == null || detail == null || detail.getAsString().isBlank())
            throw new IllegalArgumentException("An account needs its type and a detail.");
        JsonObject attributes = new JsonObject();
        put(attributes, "type_id", firstValue(body, "type_id"));
        put(attributes, "detail", firstValue(body, "detail"));
        return attributes;
    }

    private Reply offerMeeting(Request r) {
        JsonObject attributes = new JsonObject();
        for (String name : new String[]{"name", "start_time", "duration", "location", "timezone", "conversation_id"}) {
            put(attributes, name, firstValue(r.body, name));
        }
        long targetId = firstValue(r.body, "target").getAsLong();
        found(store.get("users", targetId), "user");
        attributes.addProperty("source_id", id(r.user));
        attributes.addProperty("target_id", targetId);
        attributes.addProperty("status", "pending");
        return doc(store.add("meetings", attributes, "source_id", id(r.user), "target_id", targetId));
    }

    private JsonObject updateUser(JsonObject user, JsonObject body) {
        for (String name : new String[]{"first_name", "last_name", "title", "company", "bio", "picture_url",
                "place_address", "place_id", "email", "notification_key"}) {
            if (body.has(name)) attributes(user).add(name, body.get(name));
        }
        return user;
    }

    private Reply createUser(Request r) {
        // A signed-in caller's user takes the profile; a signed-in account without one gets a new user
        // with its uid and email; else a new user.
        JsonObject user;
        if (r.account != null) {
            JsonObject attributes = new JsonObject();
            attributes.add("email", r.account.get("email"));
            user = store.add("users", attributes, "uid", r.account.get("sub").getAsString());
        } else {
            user = r.authenticated ? r.user : store.add("users", new JsonObject(),
                    "uid", firstValue(r.body, "provider_uid"), "token", firstValue(r.body, "token"));
        }
        return doc(updateUser(user, r.body));
    }

    private Reply deleteUser(Request r) {
        JsonObject user = found(store.get("users", r.id("user_id")), "user");
        if (id(user) != id(r.user)) return Reply.error(403, "forbidden", "Forbidden", "Only your own account can be deleted.");
        store.remove("users", user);
        store.find("attendees", where("user_id", id(user))).forEach(a -> store.remove("attendees", a));
        store.find("accounts", where("user_id", id(user))).forEach(a -> store.remove("accounts", a));
        return plain("user", null);
    }

    /** A custom sign-in token (an unsigned JWT with the "uid" claim) for an account signed in elsewhere (LinkedIn, SSO); its user signs up with it. */
    private Reply customToken(Request r) {
        String uid = r.query.get("uid");
        JsonObject response = new JsonObject();
        JsonObject claims = new JsonObject();
        claims.addProperty("uid", uid);
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        // Firebase's own custom tokens are JWTs signed with RS256 by a service account that carry
        // iss, sub, aud, iat and exp claims as well as uid; this one has the header alg none, only
        // the uid claim and an empty signature part after the final dot.
        response.addProperty("firebase_token", base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ".");
        response.add("meta", meta("200", null, null));
        return Reply.ok(response);
    }

    private Reply connectionWrite(Request r, String attribute, JsonElement value) {
        JsonObject connection = connection(r);
        put(attributes(connection), attribute, value);
        return doc(connectionView(connection, r.user));
    }

    /**
     * Connects the user with an attendee's user: accepts the attendee's pending request to the
     * user, or sends one.
     */
    private Reply connect(Request r) {
        // The app passes the other user's id as {attendee_id} (ConnectionsPresenterImpl, the group chat).
        JsonObject other = found(store.get("users", r.id("attendee_id")), "user");
        long me = id(r.user);
        JsonObject connection = store.first("connections", c -> isBetween(c, me, id(other)));
        if (connection == null) {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("status", "pending");
            attributes.addProperty("source_id", me);
            attributes.addProperty("target_id", id(other));
            connection = store.add("connections", attributes, "source_id", me, "target_id", id(other));
        } else if (longField(connection, "target_id") == me) {
            attributes(connection).addProperty("status", "accepted");
            attributes(connection).addProperty("connected_at", System.currentTimeMillis() / 1000);
        }
        return doc(connectionView(connection, r.user));
    }

    private Reply disconnect(Request r) {
        long other = id(found(store.get("users", r.id("attendee_id")), "user"));
        JsonObject connection = found(store.first("connections", c -> isBetween(c, id(r.user), other)), "connection");
        store.remove("connections", connection);
        return doc(connectionView(connection, r.user));
    }

    private static boolean isBetween(JsonObject connection, long a, long b) {
        long source = longField(connection, "source_id");
        long target = longField(connection, "target_id");
        return (source == a && target == b) || (source == b && target == a);
    }

    private Reply sendVideoChat(Request r) {
        JsonObject attributes = new JsonObject();
        put(attributes, "conversation_id", firstValue(r.body, "conversation"));
        put(attributes, "member_ids", firstValue(r.body, "member"));
        attributes.addProperty("caller_id", id(r.user));
        return plain("video_chat", store.add("video_chats", attributes));
    }

    /**
     * Joining a call: the meeting (the chat or room) and the user's attendee in it, in the media
     * provider's shape and names (join_info.meeting.meeting.MeetingId, ...). No media server
     * stands behind them, so their media URLs are empty.
     */
    private Reply joinVideoChat(JsonObject call, JsonObject user) {
        JsonObject placement = new JsonObject();
        for (String url : new String[]{"AudioHostUrl", "AudioFallbackUrl", "SignalingUrl", "TurnControlUrl"}) {
            placement.addProperty(url, "");
        }
        JsonObject meeting = new JsonObject();
        meeting.addProperty("MeetingId", call.get("type").getAsString() + "-" + id(call));
        meeting.addProperty("ExternalMeetingId", call.get("type").getAsString() + "-" + id(call));
        meeting.addProperty("MediaRegion", "local");
        meeting.add("MediaPlacement", placement);
        JsonObject attendee = new JsonObject();
        attendee.addProperty("AttendeeId", "user-" + id(user));
        attendee.addProperty("ExternalUserId", String.valueOf(id(user)));
        attendee.addProperty("JoinToken", "join-" + id(call) + "-" + id(user));
        JsonObject joinInfo = new JsonObject();
        joinInfo.add("meeting", wrap("meeting", meeting));
        joinInfo.add("attendee", wrap("attendee", attendee));
        JsonObject configuration = new JsonObject();
        configuration.add("join_info", joinInfo);
        JsonObject meetingUser = new JsonObject();
        meetingUser.addProperty("user_id", id(user));
        meetingUser.add("provider_configuration", configuration);
        JsonObject response = new JsonObject();
        response.add("video_meeting_user", meetingUser);
        response.add("meta", meta("200", null, null));
        return Reply.ok(response);
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    /**
     * The announcement list query: the announcements of the component given as the "componentId"
     * variable, each node with the fields the query selects inside "nodes { ... }".
     */
    private Reply graphQl(Request r) {
        String query = r.body.get("query").getAsString();
        JsonObject variables = r.body.has("variables") && r.body.get("variables").isJsonObject()
                ? r.body.getAsJsonObject("variables") : new JsonObject();
        long componentId = firstValue(variables, "component").getAsLong();
        List<String> fields = selection(query, "nodes");
        JsonArray nodes = new JsonArray();
        for (JsonObject announcement : store.find("announcements", where("component_id", componentId))) {
            JsonObject node = new JsonObject();
            JsonObject plain = store.plain(announcement, 1);
            for (String name : fields) {
                if (name.equals("__typename")) node.addProperty(name, "Announcement");
                else if (name.equals("id")) node.addProperty(name, String.valueOf(id(announcement)));   // a GraphQL ID is a string
                else node.add(name, plain.has(name) ? plain.get(name) : plain.get(snakeCase(name)));
            }
            nodes.add(node);
        }
        JsonObject connection = new JsonObject();
        connection.addProperty("__typename", "AnnouncementConnection");
        connection.add("nodes", nodes);
        JsonObject data = new JsonObject();
        data.add("announcementsConnection", connection);
        JsonObject response = new JsonObject();
        response.add("data", data);
        return Reply.ok(response);
    }

    /** The top-level field names selected inside "name { ... }" of a GraphQL query. */
    static List<String> selection(String query, String name) {
        List<String> fields = new ArrayList<>();
        Matcher start = Pattern.compile("\\b" + name + "\\s*\\{").matcher(query);
        if (!start.find()) return fields;
        int depth = 0;
        StringBuilder word = new StringBuilder();
        for (int i = start.end(); i < query.length() && depth >= 0; i++) {
            char c = query.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') depth--;
            if (depth == 0 && (Character.isLetterOrDigit(c) || c == '_')) {
                word.append(c);
            } else if (word.length() > 0) {
                if (depth == 0 || c == '{' || c == '(') fields.add(word.toString());
                word.setLength(0);
            }
        }
        return fields;
    }

    private static String snakeCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    // ---- replies

    private Reply doc(Object data) {
        return Reply.ok(store.document(data));
    }

    /** One page of the list (query page[number], page[size]) with its pagination meta and the next page's link. */
    private Reply page(Request r, List<JsonObject> list) {
        int number = Integer.parseInt(r.query.getOrDefault("page[number]", "1"));
        int size = Integer.parseInt(r.query.getOrDefault("page[size]", String.valueOf(PAGE_SIZE)));
        int from = Math.min(list.size(), (number - 1) * size);
        JsonObject document = store.document(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        int pages = Math.max(1, (list.size() + size - 1) / size);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_pages", pages);
        pagination.addProperty("total_count", list.size());
        JsonObject meta = new JsonObject();
        meta.add("pagination", pagination);
        document.add("meta", meta);
        JsonObject links = new JsonObject();
        if (number < pages) {
            StringBuilder next = new StringBuilder("?page[number]=").append(number + 1).append("&page[size]=").append(size);
            r.query.forEach((key, value) -> {
                if (!key.startsWith("page[")) {
                    next.append('&').append(key).append('=').append(java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8));
                }
            });
            links.addProperty("next", next.toString());
        }
        document.add("links", links);
        return Reply.ok(document);
    }

    /** A Gson response: the value under the key, and the "meta" ret code the app's BaseResponse reads. */
    private Reply plain(String key, Object value) {
        JsonObject response = new JsonObject();
        if (value instanceof JsonObject && ((JsonObject) value).has("attributes")) {
            response.add(key, store.plain((JsonObject) value, 2));
        } else {
            put(response, key, value);
        }
        response.add("meta", meta("200", null, null));
        return Reply.ok(response);
    }

    private static JsonObject meta(String code, String title, String body) {
        JsonObject meta = new JsonObject();
        meta.addProperty("ret_code", code);
        if (title != null) {
            JsonObject message = new JsonObject();
            message.addProperty("title", title);
            message.addProperty("body", body);
            meta.add("ret_message", message);
        }
        return meta;
    }

    /** The body's member of that name, else the first whose name contains it; null if none. */
    private static JsonElement firstValue(JsonObject body, String word) {
        if (body.has(word) && !body.get(word).isJsonNull()) return body.get(word);
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            if (entry.getKey().toLowerCase().contains(word) && !entry.getValue().isJsonNull()) return entry.getValue();
        }
        return null;
    }

    private static JsonObject found(JsonObject resource, String what) {
        if (resource == null) throw new NotFound(what);
        return resource;
    }

    static class NotFound extends RuntimeException {
        NotFound(String what) {
            super("No such " + what);
        }
    }
}
