/*
 * Reads event attendees from the local Realm database, arranges them into grouped display lists,
 * and falls back to the event network interactor when an attendee is not stored locally. Most
 * public lookups come in pairs: one opens and closes the default Realm itself, the other works
 * inside a Realm the caller already holds, and most results pass through RealmInteractorImpl copy
 * helpers before returning. getAttendeeListWithHeader is the central builder: it sorts by the
 * order type that getOrderType and setOrderType keep per component, groups by initial letter and
 * inserts header entries. Mini attendees, linked to a parent by a type and ids, are queried, built
 * and announced on the event bus alongside full attendees. Nearly all methods are static
 * synchronized, so they serialize on the class lock.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.AttendeeItem;
import com.zalviren.carbon.model.entity.AttendeeOrder;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.MiniAttendee;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.event.UpdateAttendeeEvent;
import com.zalviren.carbon.model.event.UpdateMiniAttendeeEvent;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.HomeActivity;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AttendeeHelper {

    protected static final String TAG = AttendeeHelper.class.getSimpleName();

    /**
     * Private so the helper is only used through its static methods.
     */
    private AttendeeHelper() {

    }

    /**
     * Inserts a "me" header at index 0, built from a copy of the given user with every name field
     * set to the localized "me" string; the caller runs it after the current user's own entry is
     * already at index 0, so the header lands just above it.
     */
    private static void addMeHeader(User user, ArrayList<Attendee> attendeeItems) {
        try {
            // Working on a copy keeps the session user's own name fields unchanged when they are
            // overwritten below; a null copy means no header is added.
            User meUser = ListUtils.copyProperties(user, User.class);
            if (meUser != null) {
                String me = ResourceHelper.getString(R.string.me);
                meUser.setFirstName(me);
                meUser.setLastName(me);
                meUser.setTitle(me);
                meUser.setCompany(me);

                Attendee headerItem = new Attendee();
                // Id -1 and list item type 1 match the letter headers built in
                // getAttendeeListWithHeader.
                headerItem.setId(-1L);
                headerItem.setListItemType(1);
                headerItem.setUser(meUser);
                // add me header
                attendeeItems.add(0, headerItem);
            }
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException e) {
            // On a reflection failure the error is logged and the list stays without the header.
            Logger.e(TAG, "getAttendeeListWithHeader: ", e);
        }
    }

    /**
     * Logs an error carrying the attendee id, then, if the attendee has a component, requests the
     * attendee again from the server using that component's event id; the fetched attendee is not
     * returned but posted as an UpdateAttendeeEvent for listeners.
     */
    public synchronized static void fetchAttendee(final Attendee attendee) {
        Logger.e(TAG, "fetchAttendee: ", new NullPointerException("attendee user is null for this attendee : " + attendee.getId()));
        Component component = attendee.getComponent();
        // Without a component there is no event id to query, so nothing is fetched.
        if (component != null) {
            HomeActivity.getHomeControllerComponent().eventInteractor().getAttendee(component.getEventId(), attendee.getId()).subscribe(new FrameSingleObserver<Attendee>() {
                @Override
                public void onSuccess(Attendee value) {
                    super.onSuccess(value);
                    BasePresenterImpl.getEventBusManager().post(new UpdateAttendeeEvent(value));
                }
            });

        }
    }

    /**
     * Returns null at once for a null id; otherwise the default Realm is open only for the lookup
     * and try-with-resources closes it on return.
     */
    @Nullable
    public synchronized static Attendee getAttendee(@Nullable Long attendeeId) {
        if (attendeeId == null) return null;
        try (Realm realm = Realm.getDefaultInstance()) {
            return getAttendee(realm, attendeeId);
        }
    }

    /**
     * Looks up the managed attendee by id and returns what copyObjectProperties makes of it,
     * rather than the Realm-managed object itself.
     */
    @Nullable
    public synchronized static Attendee getAttendee(Realm realm, @Nullable Long attendeeId) {
        return RealmInteractorImpl.copyObjectProperties(realm, getAttendeeFromRealm(realm, attendeeId));
    }

    /**
     * Returns the object straight from the given Realm, tied to that instance, or null when the id
     * is null or no row matches.
     */
    @Nullable
    public synchronized static Attendee getAttendeeFromRealm(Realm realm, @Nullable Long attendeeId) {
        if (attendeeId == null) return null;
        return RealmInteractorImpl.getRealmObjectById(realm, Attendee.class, attendeeId);
    }

    /**
     * Same as the Realm overload, using a short-lived default Realm.
     */
    @Nullable
    public synchronized static Component getAttendeeComponentOfEvent(long eventId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getAttendeeComponentOfEvent(realm, eventId);
        }
    }

    /**
     * Returns a copy of the first Component of the event whose typeId is 3, or null when there is
     * none; getEventAttendee relies on this to turn an event id into a component id.
     */
    @Nullable
    public synchronized static Component getAttendeeComponentOfEvent(Realm realm, long eventId) {
        return RealmInteractorImpl.copyObjectProperties(realm,
                realm.where(Component.class)
                        .equalTo("eventId", eventId)
                        .equalTo("typeId", 3)
                        .findFirst());
    }

    /**
     * Uses the defaults: filter check on, current user moved to the top, and alphabet headers
     * shown.
     */
    public synchronized static ArrayList<Attendee> getAttendeeListWithHeader(long componentId, List<Attendee> realmAttendeeList,
                                                                             int orderType) {
        return getAttendeeListWithHeader(componentId, realmAttendeeList, orderType, true, true, true);
    }

    /**
     * Sorts the input in place, buckets every other user by the lowercase first character of the
     * sort field with a header opening each bucket, appends the blank bucket last, then puts the
     * current user's entry, and optionally a "me" header, on top. Example with last-name order and
     * values "bob", "" and "Alice": sorting gives "", "Alice", "bob"; buckets ' ', 'a', 'b' form
     * in that order; the result is a-header, Alice, b-header, bob, then the ' ' header and the
     * blank entry. Null or empty input yields an empty list.
     */
    public synchronized static ArrayList<Attendee> getAttendeeListWithHeader(long componentId, List<Attendee> realmAttendeeList,
                                                                             int orderType, boolean checkFiltered,
                                                                             boolean moveMeToTop, boolean showAlphabetHeader) {
        ArrayList<Attendee> attendeeItems = new ArrayList<>();
        // check list not empty
        if (ListUtils.isNotEmptyCollection(realmAttendeeList)) {
            // group attendees by the initial letter of the ordered field
            LinkedHashMap<Character, List<Attendee>> orderedAttendeeMap = new LinkedHashMap<>();
            // Becomes true once the current user's entry sits at index 0; it decides both the
            // final lookup and the "me" header.
            boolean meIndexed = false;
            User currentUser = SessionManager.getCurrentUser();
            // order list
            orderList(realmAttendeeList, orderType);
            // iterate to separate attendees and create header items for each
            for (Attendee attendeeItem : realmAttendeeList) {
                User user = attendeeItem.getUser();
                // The current user's entry never enters a letter bucket; with moveMeToTop false,
                // or when it is itself a type 1 item, it is not added here at all.
                if (currentUser.equals(user)) {
                    if (moveMeToTop && attendeeItem.getListItemType() != 1) {
                        attendeeItems.add(0, attendeeItem);
                        meIndexed = true;
                    }
                } else {
                    // Order types 1, 3 and 4 choose first name, title and company; any other
                    // value, including the default 2 from getOrderType, falls back to last name,
                    // matching getOrderValue used for the sort.
                    String orderValue;
                    if (orderType == 1) {
                        orderValue = user.getFirstName();
                    } else if (orderType == 3) {
                        orderValue = user.getTitle();
                    } else if (orderType == 4) {
                        orderValue = user.getCompany();
                    } else {
                        orderValue = user.getLastName();
                    }
                    // prepare initial letter of the ordered value
                    if (!TextUtilsFrame.isNotEmpty(orderValue)) orderValue = " ";
                    // Null or empty values have just been replaced by a space, so they share the '
                    // ' bucket; lowercasing with Locale.US puts "Alice" and "adam" both under 'a'.
                    Character initial = orderValue.substring(0, 1).toLowerCase(Locale.US).charAt(0);
                    // prepare the attendee list
                    List<Attendee> attendeeItemList = orderedAttendeeMap.get(initial);
                    // check and initiate list if empty
                    if (attendeeItemList == null) {
                        // The LinkedHashMap keeps buckets in the order they are first created,
                        // which follows the sort, so letter groups come out already ordered.
                        attendeeItemList = new ArrayList<>();
                        // The header's user carries the bucket character in all four name fields,
                        // so it shows whichever field is sorted on; an input item that already has
                        // type 1 opens its bucket without a new header.
                        if (showAlphabetHeader && attendeeItem.getListItemType() != 1) {
                            // creating header user
                            User headerUser = new User();
                            headerUser.setId(-1L);
                            headerUser.setFirstName(String.valueOf(initial));
                            headerUser.setLastName(String.valueOf(initial));
                            headerUser.setTitle(String.valueOf(initial));
                            headerUser.setCompany(String.valueOf(initial));
                            // creating header attendee
                            Attendee headerAttendee = new Attendee();
                            headerAttendee.setId(-1L);
                            headerAttendee.setListItemType(1);
                            headerAttendee.setUser(headerUser);
                            // add header on top for each set of Attendees
                            attendeeItemList.add(headerAttendee);
                        }
                        // put list with header in map
                        orderedAttendeeMap.put(initial, attendeeItemList);
                    }
                    // add attendee to the list
                    if (attendeeItem.getListItemType() != 1)
                        attendeeItem.setListItemType(2);
                    // Regular entries were just marked type 2 before joining the bucket; entries
                    // already of type 1 keep that type.
                    attendeeItemList.add(attendeeItem);
                }
            }
            // attendees without a value for the ordered field, added at the end
            List<Attendee> unnamedAttendeeList = new ArrayList<>();
            // iterating through map (groups sharing the same initial letter) to add them to the list
            for (Character groupKey : orderedAttendeeMap.keySet()) {
                List<Attendee> groupItems = orderedAttendeeMap.get(groupKey);
                if (ListUtils.isNotEmptyCollection(groupItems)) {
                    // Empty values sort first under compareToIgnoreCase, but this bucket, which
                    // also holds values starting with a space, is held back and appended after all
                    // letter groups.
                    if (groupKey == " ".charAt(0)) {
                        // adding all items that don't have a first letter separately to add at the end
                        unnamedAttendeeList.addAll(groupItems);
                    } else attendeeItems.addAll(groupItems);
                }
            }

            if (ListUtils.isNotEmptyCollection(unnamedAttendeeList))
                attendeeItems.addAll(unnamedAttendeeList);

            // The final lookup and "me" header run only when something is in the list; a list
            // holding only the current user's entry still qualifies, since it was added at index
            // 0.
            if (ListUtils.isNotEmptyCollection(attendeeItems)) {
                // try for final time to find me in list
                if (moveMeToTop && !meIndexed) {
                    Component component;
                    Attendee attendee;
                    // If the current user was not in the input, their attendee for the component's
                    // event is looked up locally and placed at index 0; nothing is added when the
                    // component or that attendee is missing.
                    try (Realm realm = Realm.getDefaultInstance()) {
                        component = ComponentHelper.getComponent(realm, componentId);
                        if (component != null &&
                                (attendee = AttendeeHelper.getEventAttendee(component.getEventId(), currentUser.getId())) != null) {
                            attendeeItems.add(0, attendee);
                            meIndexed = true;
                        }
                    }
                }

                // Runs after the user's entry is at index 0 so the header is inserted above it.
                if (showAlphabetHeader && meIndexed) addMeHeader(currentUser, attendeeItems);
            }
            // Filter checking runs last, over the complete list including every header entry.
            if (checkFiltered) ListItemHelper.checkFilteredList(attendeeItems);
        }
        return attendeeItems;
    }

    /**
     * Sorts in place by id, ascending when isAscending is true and descending otherwise, by
     * swapping which operand comes first in Long.compare.
     */
    private static synchronized <Type extends AttendeeItem> void orderList(List<Type> list, boolean isAscending) {
        Collections.sort(list, (o1, o2) -> Long.compare(
                isAscending ? o1.getId() : o2.getId(),
                isAscending ? o2.getId() : o1.getId()));
    }

    /**
     * Returns the field chosen by orderType with null turned into "", so the comparator never
     * meets a null string; the attendee's user itself must not be null.
     */
    private static synchronized String getOrderValue(Attendee attendee, int orderType) {
        User user = attendee.getUser();
        switch (orderType) {
            case 1:
                String firstName = user.getFirstName();
                return firstName == null ? "" : firstName;
            case 3:
                String title = user.getTitle();
                return title == null ? "" : title;
            case 4:
                String company = user.getCompany();
                return company == null ? "" : company;
            default:
                String lastName = user.getLastName();
                return lastName == null ? "" : lastName;
        }
    }

    /**
     * Sorts in place by the chosen field, ignoring case, with empty values before any non-empty
     * one; Collections.sort is stable, so attendees with equal values keep their input order.
     */
    public static synchronized void orderList(List<Attendee> attendees, int orderType) {
        Collections.sort(attendees, (o1, o2) -> {
            String o1Company = getOrderValue(o1, orderType);
            String o2Company = getOrderValue(o2, orderType);
            return o1Company.compareToIgnoreCase(o2Company);
        });
    }

    /**
     * Sorts by id from highest to lowest.
     */
    public static synchronized <Type extends AttendeeItem> void orderList(List<Type> list) {
        orderList(list, false);
    }

    @Nullable
    public synchronized static Attendee getComponentAttendee(long componentId, long userId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getComponentAttendee(realm, componentId, userId);
        }
    }

    /**
     * Matches on the attendee's componentId and its linked user's id, returning a copy of the
     * first match or null.
     */
    @Nullable
    public synchronized static Attendee getComponentAttendee(Realm realm, long componentId, long userId) {
        return RealmInteractorImpl.copyObjectProperties(realm,
                realm.where(Attendee.class).
                        equalTo("componentId", componentId).
                        equalTo("user.id", userId).
                        findFirst());
    }

    @Nullable
    public synchronized static Attendee getEventAttendee(long eventId, long userId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getEventAttendee(realm, eventId, userId);
        }
    }

    @Nullable
    public synchronized static Attendee getMyEventAttendee(long eventId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getMyEventAttendee(realm, eventId);
        }
    }

    /**
     * Uses the id of the session's current user, so a current user must be set.
     */
    @Nullable
    public synchronized static Attendee getMyEventAttendee(Realm realm, long eventId) {
        return getEventAttendee(realm, eventId, SessionManager.getCurrentUser().getId());
    }

    /**
     * Two-step lookup: the event's attendee component from getAttendeeComponentOfEvent, then the
     * user's attendee inside that component; null if either step finds nothing.
     */
    @Nullable
    public synchronized static Attendee getEventAttendee(Realm realm, long eventId, long userId) {
        Component component = getAttendeeComponentOfEvent(realm, eventId);
        return component != null ? getComponentAttendee(realm, component.getId(), userId) : null;
    }

    /**
     * Uses the event interactor from the home controller component.
     */
    public synchronized static Single<Attendee> getOrFetchAttendeeAsync(long eventId, long attendeeId) {
        return getOrFetchAttendeeAsync(HomeActivity.getHomeControllerComponent().eventInteractor(), eventId, attendeeId);
    }

    /**
     * Wrapping the id in fromCallable defers all work until subscription, so the Realm read
     * happens on whatever thread subscribes. A positive id found locally is emitted directly;
     * otherwise a positive event id triggers the network request. Example: attendeeId 0 errors at
     * once without touching Realm or the network.
     */
    public synchronized static Single<Attendee> getOrFetchAttendeeAsync(EventInteractor eventInteractor, long eventId, long attendeeId) {
        return Single.fromCallable(() -> attendeeId)
                .flatMap(attendeeId1 -> {
                    if (attendeeId1 > 0) {
                        Attendee attendee = getAttendee(attendeeId1);
                        if (attendee != null) return Single.just(attendee);
                        else if (eventId > 0)
                            return eventInteractor.getAttendee(eventId, attendeeId);
                    }
                    // Reached for a non-positive attendee id, or for an attendee missing locally
                    // when eventId is not positive.
                    return Single.error(new NullPointerException("couldn't fetch attendee with eventId: " + eventId + " attendeeId: " + attendeeId1));
                });

    }

    /**
     * Tries the full Attendee first, then a MiniAttendee whose attendeeId field matches, and falls
     * back to User.getUnknownUser() when neither record exists.
     */
    public static User getUserFromAttendeeId(long attendeeId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Attendee attendee = getAttendee(realm, attendeeId);
            if (attendee != null) return attendee.getUser();
            // The mini attendee resolves its user through the open Realm, so this has to run
            // before the try block closes it.
            MiniAttendee miniAttendee = getMiniAttendee(realm, attendeeId);
            if (miniAttendee != null) return miniAttendee.getUser(realm);
        }
        return User.getUnknownUser();
    }

    /**
     * Reads the order type saved under this component id, defaulting to 2 when none was saved; 2
     * is not a case in getOrderValue, so it means last-name order.
     */
    public static synchronized int getOrderType(long componentId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            AttendeeOrder attendeeOrder = RealmInteractorImpl.getAndCopyFromRealmById(realm, AttendeeOrder.class, componentId);
            if (attendeeOrder != null) return attendeeOrder.getOrderType();
        }
        return 2;
    }

    /**
     * Saves the choice keyed by the component id, the same key getOrderType reads it back with.
     */
    public synchronized static void setOrderType(int orderType, long componentId) {
        AttendeeOrder attendeeOrder = new AttendeeOrder();
        attendeeOrder.setId(componentId);
        attendeeOrder.setOrderType(orderType);

        RealmInteractorImpl.copyToRealmOrUpdateSync(attendeeOrder);
    }

    /**
     * Builds a MiniAttendee from the parent type and ids without any Realm access.
     */
    public static MiniAttendee prepareMiniAttendee(String parentType, long componentId, long parentId, long attendeeId, long userId) {
        return new MiniAttendee(parentType, componentId, parentId, attendeeId, userId);
    }

    /**
     * Uses parent type "event" and component id -1; the event id becomes the parent id and the
     * post id is passed in the attendee id position.
     */
    public static MiniAttendee prepareEventMiniAttendee(long eventId, long postId, long userId) {
        return prepareMiniAttendee("event", -1L, eventId, postId, userId);
    }

    // joins the parts with "_", leaving the component part empty when it is not set
    public static String prepareIdForMiniAttendee(String parentType, long componentId, long parentId, long attendeeId) {
        // Example: type "post", component 5, parent 12, attendee 34 gives "post_5_12_34"; a zero
        // or negative component id becomes an empty part.
        return TextUtilsFrame.join("_", parentType, componentId > 0L ? String.valueOf(componentId) : "",
                String.valueOf(parentId), String.valueOf(attendeeId));
    }

    /**
     * Resolves the user's attendee in the event and builds a "post" mini attendee carrying that
     * attendee's id; null when the user has no attendee there.
     */
    @Nullable
    public static MiniAttendee prepareLikerAttendee(long eventId, long componentId, long postId, long userId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Attendee eventAttendee = AttendeeHelper.getEventAttendee(realm, eventId, userId);
            if (eventAttendee != null)
                return prepareMiniAttendee("post", componentId, postId, eventAttendee.getId(), userId);
        }
        return null;
    }

    /**
     * The id is matched against the mini attendee's attendeeId field, and the first match is
     * copied before returning.
     */
    @Nullable
    public synchronized static MiniAttendee getMiniAttendee(Realm realm, long miniAttendeeId) {
        return RealmInteractorImpl.copyObjectProperties(realm, getMiniAttendeeFromRealm(realm, miniAttendeeId));
    }

    /**
     * Returns the managed object tied to the given Realm, or null.
     */
    @Nullable
    public synchronized static MiniAttendee getMiniAttendeeFromRealm(Realm realm, long attendeeId) {
        return realm.where(MiniAttendee.class)
                .equalTo("attendeeId", attendeeId)
                .findFirst();
    }

    @Nullable
    public synchronized static MiniAttendee getMiniAttendee(long miniAttendeeId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getMiniAttendee(realm, miniAttendeeId);
        }
    }

    /**
     * The managed results are usable only while the given Realm stays open.
     */
    public synchronized static List<MiniAttendee> getComponentMiniAttendeeListFromRealm(Realm realm, long componentId) {
        return realm.where(MiniAttendee.class)
                .equalTo("componentId", componentId)
                .findAll();
    }

    public synchronized static ArrayList<MiniAttendee> getComponentMiniAttendeeList(Realm realm, long componentId) {
        return RealmInteractorImpl.copyArrayListProperties(realm, getComponentMiniAttendeeListFromRealm(realm, componentId));
    }

    /**
     * Opens and closes the default Realm around the copying overload.
     */
    public synchronized static ArrayList<MiniAttendee> getComponentMiniAttendeeList(long componentId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getComponentMiniAttendeeList(realm, componentId);
        }
    }

    /**
     * Always filters on parentType; the first id filters parentId, the second componentId, further
     * ids are ignored, and with no ids only the type filter applies. Example: ("post", 12, 5)
     * matches post mini attendees with parentId 12 in component 5.
     */
    public synchronized static List<MiniAttendee> getMiniAttendeeListFromRealm(Realm realm, String parentType, long... parentIds) {
        RealmQuery<MiniAttendee> query = realm.where(MiniAttendee.class)
                .equalTo("parentType", parentType);

        for (int i = 0, parentIdsLength = parentIds.length; i < parentIdsLength; i++) {
            long parentId = parentIds[i];
            if (i == 0) query = query.equalTo("parentId", parentId);
            else if (i == 1) query = query.equalTo("componentId", parentId);
        }
        return query.findAll();
    }

    /**
     * Wraps the single id in an array so the varargs version applies only the parentId filter.
     */
    public synchronized static List<MiniAttendee> getMiniAttendeeListFromRealm(Realm realm, String parentType, long parentId) {
        return getMiniAttendeeListFromRealm(realm, parentType, new long[]{parentId});
    }

    public synchronized static ArrayList<MiniAttendee> getMiniAttendeeList(Realm realm, String parentType, long parentId) {
        return getMiniAttendeeList(realm, parentType, new long[]{parentId});
    }

    public synchronized static ArrayList<MiniAttendee> getMiniAttendeeList(Realm realm, String parentType, long... parentIds) {
        return RealmInteractorImpl.copyArrayListProperties(realm, getMiniAttendeeListFromRealm(realm, parentType, parentIds));
    }

    public synchronized static ArrayList<MiniAttendee> getMiniAttendeeList(String parentType, long parentId) {
        return getMiniAttendeeList(parentType, new long[]{parentId});
    }

    public synchronized static ArrayList<MiniAttendee> getMiniAttendeeList(String parentType, long... parentIds) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getMiniAttendeeList(realm, parentType, parentIds);
        }
    }

    /**
     * Posts an UpdateAttendeeEvent for each Attendee linked to the user, then an
     * UpdateMiniAttendeeEvent for each matching MiniAttendee whose attendee id was not already
     * announced. Returns true only when at least one Attendee matched; mini attendees never change
     * the result.
     */
    public static synchronized boolean updateConnectionInteract(Realm realm, EventBusManager eventBusManager, long userId) {
        Logger.debug(TAG, "updateConnectionInteract() called with: realm = [" + realm + "], eventBusManager = [" + eventBusManager + "], userId = [" + userId + "]");
        boolean updated = false;

        // Ids of attendees already posted, so a mini attendee pointing at one of them does not
        // cause a second update.
        Set<Long> attendeeIds = new HashSet<>();

        // getting all attendee who have this user object
        List<Attendee> attendeeList = RealmInteractorImpl.copyArrayListProperties(realm, realm.where(Attendee.class)
                .equalTo("user.id", userId).findAll());

        if (ListUtils.isNotEmptyCollection(attendeeList)) {
            updated = true;
            for (Attendee attendee : attendeeList) {
                if (attendee != null) {
                    attendeeIds.add(attendee.getId());
                    eventBusManager.post(new UpdateAttendeeEvent(attendee));
                }
            }
        }


        // find mini attendees where user_id match
        List<MiniAttendee> miniAttendeeList = RealmInteractorImpl.copyArrayListProperties(realm, realm.where(MiniAttendee.class)
                .equalTo("userId", userId).findAll());

        for (MiniAttendee miniAttendee : miniAttendeeList) {
            if (!attendeeIds.contains(miniAttendee.getAttendeeId()))
                eventBusManager.post(new UpdateMiniAttendeeEvent(miniAttendee));
        }

        return updated;
    }

    /**
     * Refreshes the attendee's user from local data in place through UserHelper and returns the
     * same object, with a default Realm opened and closed around it.
     */
    public static Attendee updateAttendeeFromRealm(Attendee attendee) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return updateAttendeeFromRealm(realm, attendee);
        }
    }

    public static Attendee updateAttendeeFromRealm(Realm realm, Attendee attendee) {
        UserHelper.updateConnectionDetailFromLocal(realm, attendee.getUser());
        return attendee;
    }

    public static List<Attendee> updateAttendeeListFromRealm(List<Attendee> attendeeList) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return updateAttendeeListFromRealm(realm, attendeeList);
        }
    }

    /**
     * Applies the single-attendee refresh to each entry and returns the same list; a null or empty
     * list is returned untouched.
     */
    public static List<Attendee> updateAttendeeListFromRealm(Realm realm, List<Attendee> attendeeList) {
        if (ListUtils.isNotEmptyCollection(attendeeList)) {
            for (Attendee attendee : attendeeList) {
                updateAttendeeFromRealm(realm, attendee);
            }
        }
        return attendeeList;
    }

    /**
     * Returns copies for the given ids, or a new empty list for a null or empty id list without
     * opening Realm.
     */
    public static synchronized List<Attendee> getAttendees(List<Long> attendeeIds) {
        if (ListUtils.isNotEmptyCollection(attendeeIds)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                return RealmInteractorImpl.getAndCopyListFromRealmByIds(realm, Attendee.class, attendeeIds);
            }
        }
        return new ArrayList<>();
    }

}
