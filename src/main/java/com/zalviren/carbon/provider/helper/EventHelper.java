/*
 * Static event operations over the default Realm and Rx Singles. Stored objects are read through
 * copy, so results stay readable after the Realm closes; overloads without a Realm open the
 * default one and close it before returning. Fetched events take their local state from stored
 * twins through updateEventDetailFromRealm. handleResponseForDifference stores one UserBoard per
 * getBoardId key, which getTimestampForComponent reads back.
 */
package com.zalviren.carbon.provider.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventLocation;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.realtime.UserBoard;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.provider.network.helper.MoshiHelper;
import com.drarerex.frame.provider.builder.AlertDialogBuilder;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmModel;
import moe.banana.jsonapi2.ResourceIdentifier;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class EventHelper {

    /**
     * Compared through equals on this constant, so an event whose gathering type is null is not a
     * community.
     */
    static final String GATHERING_TYPE_COMMUNITY = "community";
    /**
     * Appended by getTimestampDifferenceUrl, with the last sync time as its value.
     */
    static final String QUERY_UPDATED_SINCE = "updated_since";
    /**
     * Filter key for getWholeUnknownChildListJsonApi; its value is a comma list such as the one
     * prepareUnknownIds builds.
     */
    static final String QUERY_IDS = "filter[id]";
    /**
     * Side length of the QR bitmap in pixels: 512 × 512 = 262144 pixels to set.
     */
    static final int QR_SIZE = 512;

    /**
     * Volatile, so a write on one thread is seen by readers on other threads; the flag is false
     * until it is first set.
     */
    private static volatile boolean hasCommunity;

    private EventHelper() {
    }

    @Nullable
    private static <T extends RealmModel> T copy(Realm realm, @Nullable T managed) {
        // copyFromRealm detaches the object so it outlives the Realm; a null query result passes
        // through as null.
        return managed != null ? realm.copyFromRealm(managed) : null;
    }

    private static void inTransaction(Realm.Transaction transaction) {
        // Opens its own instance and closes it afterwards; executeTransaction commits when the
        // lambda returns and cancels if it throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction);
        }
    }

    @Nullable
    public static Event getInsideEvent() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getInsideEvent(realm);
        }
    }

    /**
     * A copy of the event the user is inside, or null.
     */
    @Nullable
    public static Event getInsideEvent(Realm realm) {
        // findFirst takes the first match, so if several events are flagged inside, only one is
        // returned.
        return copy(realm, realm.where(Event.class).equalTo("isInside", true).findFirst());
    }

    @Nullable
    public static Event getEvent(long eventId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getEvent(realm, eventId);
        }
    }

    @Nullable
    public static Event getEvent(Realm realm, long eventId) {
        return copy(realm, realm.where(Event.class).equalTo("id", eventId).findFirst());
    }

    /**
     * The event's own time zone, or the device's when the event or its location is unknown.
     */
    public static String getEventTimezone(long eventId) {
        Event event = getEvent(eventId);
        EventLocation eventLocation = event != null ? event.getEventLocation() : null;
        // Either missing piece falls back to the device zone; for example, an unknown id on a
        // device set to UTC gives "UTC".
        return eventLocation != null && eventLocation.getTimezone() != null ? eventLocation.getTimezone() : TimeZone.getDefault().getID();
    }

    public static boolean isEventCommunity(@Nullable Event event) {
        return event != null && GATHERING_TYPE_COMMUNITY.equals(event.getGatheringType());
    }

    /**
     * An event that streams any of its sessions is followed online, wholly or in part.
     */
    public static boolean isCurrentEventHybridOrVirtual(Realm realm) {
        // Only the event the user is inside counts; with none, the answer is false.
        Event event = getInsideEvent(realm);
        if (event == null)
            return false;
        for (Component component : realm.where(Component.class).equalTo("eventId", event.getId()).findAll()) {
            // One query per component; the first stream-enabled session ends the search, and an
            // event without components gives false.
            if (realm.where(Session.class).equalTo("componentId", component.getId()).equalTo("isStreamEnabled", true).findFirst() != null)
                return true;
        }
        return false;
    }

    /**
     * Leaves whatever event the user was inside.
     */
    public static void makeEventsOutside() {
        inTransaction(realm -> {
            // Every flagged event is cleared in one transaction, so getInsideEvent returns null
            // afterwards.
            for (Event event : realm.where(Event.class).equalTo("isInside", true).findAll()) {
                event.setInside(false);
            }
        });
    }

    public static boolean hasCommunity() {
        return hasCommunity;
    }

    public static void setHasCommunity(boolean value) {
        hasCommunity = value;
    }

    public static Single<ArrayList<Event>> orderEventList(ArrayList<Event> events, boolean ascending) {
        // Nothing is ordered until the Single is subscribed; EventOrderFunction then receives the
        // caller's own list instance.
        return Single.just(events).map(new EventOrderFunction(ascending));
    }

    /**
     * Orders in place by the end of the event's first location; events without one come first.
     */
    public static void sortEventList(boolean ascending, ArrayList<Event> events) {
        // A missing location or end time compares as 0, so ends (0, 100, 50) sort to 0, 50, 100
        // ascending and to 100, 50, 0 descending.
        Comparator<Event> byEnd = (lhs, rhs) -> Long.compare(getEndTime(lhs), getEndTime(rhs));
        Collections.sort(events, ascending ? byEnd : Collections.reverseOrder(byEnd));
    }

    private static long getEndTime(Event event) {
        EventLocation eventLocation = event.getEventLocation();
        return eventLocation != null && eventLocation.getEndTime() != null ? eventLocation.getEndTime() : 0;
    }

    public static Single<ArrayList<Event>> orderCommunityList(ArrayList<Event> communities) {
        return Single.fromCallable(() -> {
            // String.valueOf turns a null name into the text "null" rather than throwing; case is
            // ignored, and the caller's list is sorted on subscription.
            Collections.sort(communities, (lhs, rhs) -> String.valueOf(lhs.getName()).compareToIgnoreCase(String.valueOf(rhs.getName())));
            return communities;
        });
    }

    public static Single<List<Event>> updateEventListDetailFromRealmAsync(Single<List<Event>> eventListSingle) {
        return eventListSingle.map(EventListDetailFunction.INSTANCE);
    }

    public static void updateEventListDetailFromRealm(List<Event> events) {
        updateMidiEventListFromRealm(events);
    }

    /**
     * Keeps the local state of a stored event (inside, loaded, overview) on the fetched one.
     */
    public static Event updateEventDetailFromRealm(@Nullable Event event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return updateEventDetailFromRealm(realm, event);
        }
    }

    static Event updateEventDetailFromRealm(Realm realm, @Nullable Event event) {
        if (event != null) {
            // A fetched event with no stored twin is returned as it came.
            Event stored = realm.where(Event.class).equalTo("id", event.getId()).findFirst();
            if (stored != null) {
                event.setInside(stored.isInside());
                event.setSuccessfullyLoaded(stored.isSuccessfullyLoaded());
                // The description only fills a gap, so a fetched description wins; the stored one
                // is copied so the event holds no managed object.
                if (event.getDescription() == null && stored.getDescription() != null) {
                    event.setDescription(realm.copyFromRealm(stored.getDescription()));
                }
            }
        }
        return event;
    }

    public static List<Event> updateMidiEventListFromRealm(List<Event> events) {
        try (Realm realm = Realm.getDefaultInstance()) {
            updateMiniEventListFromRealm(realm, events);
        }
        return events;
    }

    public static List<Event> updateMiniEventListFromRealm(Realm realm, @Nullable List<Event> events) {
        if (events != null) {
            for (Event event : events) {
                // Each event is updated in place, so the caller's objects change.
                updateEventDetailFromRealm(realm, event);
                // List events come without badges, so a stored event keeps the badges its detail gave.
                Event stored = realm.where(Event.class).equalTo("id", event.getId()).findFirst();
                // addAll appends detached copies of the stored badges to the fetched ones; an
                // event with no stored twin keeps its own badges.
                if (stored != null) event.getBadges().addAll(realm.copyFromRealm(stored.getBadges()));
            }
        }
        return events;
    }

    /**
     * Asks only for what changed since lastSync (seconds) when there was a sync before.
     */
    public static Single<String> getTimestampDifferenceUrl(String url, long lastSync) {
        // For example, ".../items" with lastSync 1700 gives ".../items?updated_since=1700", while
        // a URL with a query gets "&" instead; a lastSync of 0 or less leaves the URL unchanged.
        return Single.fromCallable(() -> lastSync > 0 ? url + (url.contains("?") ? "&" : "?") + QUERY_UPDATED_SINCE + "=" + lastSync : url);
    }

    /**
     * Every page of the children with the given ids under the base URL.
     */
    public static <T extends ResourceIdentifier> Single<List<T>> getWholeUnknownChildListJsonApi(
            String ids, OnAsyncGetter<String, String> baseUrl,
            OnAsyncGetter<Single<CarbonArrayDocument<T>>, String> pageFetcher) {
        // The base URL is read on subscription; ids "4,9" produce base + "?filter[id]=4,9".
        return Single.fromCallable(() -> baseUrl.onGet() + "?" + QUERY_IDS + "=" + ids)
                .flatMap(url -> MoshiHelper.getInstance().getResourceListRecursion(url, pageFetcher));
    }

    /**
     * Marks the component's type ("item" or "session") as synced now, so the next difference
     * request asks only for later changes.
     */
    public static <T extends ResourceIdentifier> Single<CarbonArrayDocument<T>> handleResponseForDifference(CarbonArrayDocument<T> document, String type,
                                                                                long eventId, long componentId) {
        return Single.fromCallable(() -> {
            // The time is taken when the Single runs, not when this method is called.
            long now = DateHelper.getCurrentTime();
            inTransaction(realm -> {
                UserBoard board = new UserBoard();
                board.setId(getBoardId(type, eventId, componentId));
                board.setTimestamp(now);
                // copyToRealmOrUpdate replaces an earlier board with the same id, which leaves one
                // timestamp per type, event and component.
                realm.copyToRealmOrUpdate(board);
            });
            return document;
        });
    }

    static String getBoardId(String type, long eventId, long componentId) {
        // For example, type "session", event 12 and component 3 give "session:12:3".
        return type + ":" + eventId + ":" + componentId;
    }

    @Nullable
    public static UserBoard getTimestampForComponent(String type, long eventId, long componentId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return copy(realm,
                    realm.where(UserBoard.class).equalTo("id", getBoardId(type, eventId, componentId)).findFirst());
        }
    }

    public static String prepareUnknownIds(Set<Long> ids) {
        StringBuilder builder = new StringBuilder();
        for (Long id : ids) {
            // A comma goes before every id except the first, so {4, 9} gives "4,9" in the set's
            // iteration order.
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * The objects in the order of ids: each from localLookup when it has it, the rest fetched at
     * once and matched by their ids (idOf); ids that neither knows are left out.
     */
    public static <T> Single<ArrayList<T>> prepareItemList(List<Long> ids, OnAsyncGetter<T, Long> localLookup,
                                                           OnAsyncGetter<Single<List<T>>, Set<Long>> fetchMissing,
                                                           OnAsyncGetter<Long, T> idOf) {
        // Empty ids give an empty list without calling any of the getters.
        if (ListUtils.isNotEmptyCollection(ids)) {
            List<T> found = new ArrayList<>();
            // A LinkedHashSet fetches a repeated id only once, in first-seen order.
            Set<Long> missing = new LinkedHashSet<>();
            for (Long id : ids) {
                T local = localLookup.onGet(id);
                // found keeps a slot for every id, null included, so index i still matches
                // ids.get(i) in the merge below.
                found.add(local);
                if (local == null) {
                    missing.add(id);
                }
            }
            Single<List<T>> fetched = missing.isEmpty() ? Single.just(new ArrayList<>()) : fetchMissing.onGet(missing);
            return fetched.map(fetchedList -> {
                Map<Long, T> fetchedById = new HashMap<>();
                for (T object : fetchedList) {
                    // If two fetched objects share an id, only the later one is kept.
                    fetchedById.put(idOf.onGet(object), object);
                }
                ArrayList<T> list = new ArrayList<>();
                for (int i = 0; i < found.size(); i++) {
                    // For example, ids [5, 7, 9] with 5 and 9 local and 7 fetched give [5, 7, 9];
                    // if the fetch lacks 7, the result is [5, 9].
                    T object = found.get(i) != null ? found.get(i) : fetchedById.get(ids.get(i));
                    if (object != null) {
                        list.add(object);
                    }
                }
                return list;
            });
        }
        return Single.just(new ArrayList<>());
    }

    @Nullable
    public static Bitmap generateQr(String code) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // One setPixel call per pixel: 262144 calls at 512 × 512.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            // Encoding failures, such as empty contents, give null, so callers must check for it.
            return null;
        }
    }

    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored; Base64.DEFAULT wraps the output
        // into lines.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public static void showCodeError(DialogManager dialogManager, String title, String message) {
        dialogManager.showDialog(new AlertDialogBuilder()
                .title(title)
                .message(message)
                .positiveButton(R.string.ok));
    }

    public static void initAppLogoForWelcome(Activity activity, ImageView imageView) {
        imageView.setImageResource(activity.getApplicationInfo().icon);
    }
}
