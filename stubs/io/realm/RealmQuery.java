/*
 * Conditions are plain predicates over field values read by reflection. When a condition is added,
 * only the first segment of a dotted path is checked, and the argument's type is never checked
 * against the field's type, so a mismatch just matches nothing or fails in compare. Realm Java
 * rejects an unknown path or a value of the wrong type with IllegalArgumentException.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for io.realm.RealmQuery (Realm Java): the conditions the app calls, on field names of
 * the model classes (a dotted name follows links; through a list, any element may match).
 * Conditions are joined by AND, or() splits them (AND binds first), beginGroup/endGroup nest.
 * Sort and limit apply after the conditions.
 */
public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<Object> comparator;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    /** Terms joined by OR, each a list of conditions joined by AND. */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> terms = new ArrayList<>();
        boolean orPending = true;

        void add(Predicate<Object> condition) {
            if (orPending) terms.add(new ArrayList<>());
            orPending = false;
            terms.get(terms.size() - 1).add(condition);
        }

        @Override
        public boolean test(Object object) {
            if (terms.isEmpty()) return true;
            for (List<Predicate<Object>> term : terms) {
                if (term.stream().allMatch(c -> c.test(object))) return true;
            }
            return false;
        }
    }

    /** What a query selects, fixed when findAll or findFirst runs. */
    static final class Plan {
        final Predicate<Object> predicate;
        final Comparator<Object> comparator;
        final long limit;

        Plan(Predicate<Object> predicate, Comparator<Object> comparator, long limit) {
            this.predicate = predicate;
            this.comparator = comparator;
            this.limit = limit;
        }
    }

    private RealmQuery<E> any(String fieldName, Predicate<Object> test) {
        RealmStore.field(clazz, fieldName.split("\\.")[0]);
        groups.peek().add(o -> RealmStore.values(o, fieldName).stream().anyMatch(test));
        return this;
    }

    private static boolean same(Object value, Object wanted) {
        if (value instanceof Number && wanted instanceof Number) return compare(value, wanted) == 0;
        if (value instanceof byte[] && wanted instanceof byte[]) return Arrays.equals((byte[]) value, (byte[]) wanted);
        return Objects.equals(value, wanted);
    }

    /** Numbers by value, then dates, strings and booleans; null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Byte value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, byte[] value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Short value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return any(fieldName, v -> !same(v, value));
    }

    /** Null or empty values match nothing, as the library's in() does since its 5.x releases. */
    public RealmQuery<E> in(String fieldName, Long[] values) {
        return any(fieldName, v -> values != null && Arrays.stream(values).anyMatch(w -> same(v, w)));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return any(fieldName, Objects::nonNull);
    }

    /**
     * On a field that is neither a list, a String nor a byte array, for example an int, this
     * condition matches nothing, whereas Realm Java throws IllegalArgumentException for such a
     * field type.
     */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return any(fieldName, v -> v instanceof List ? !((List<?>) v).isEmpty()
                : v instanceof String ? !((String) v).isEmpty()
                : v instanceof byte[] && ((byte[]) v).length > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return any(fieldName, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return any(fieldName, v -> v != null && compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return any(fieldName, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return any(fieldName, v -> v != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("Missing beginGroup()");
        Group group = groups.pop();
        groups.peek().add(group);
        return this;
    }

    public RealmQuery<E> or() {
        Group group = groups.peek();
        if (group.orPending) throw new UnsupportedOperationException("Missing left-hand side of OR");
        group.orPending = true;
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        RealmStore.field(clazz, fieldName.split("\\.")[0]);
        Comparator<Object> byField = (a, b) -> compare(first(a, fieldName), first(b, fieldName));
        if (sortOrder == Sort.DESCENDING) byField = byField.reversed();
        comparator = comparator == null ? byField : comparator.thenComparing(byField);
        return this;
    }

    private static Object first(Object object, String fieldName) {
        List<Object> values = RealmStore.values(object, fieldName);
        return values.isEmpty() ? null : values.get(0);
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only limits >= 1 are allowed. Yours was: " + limit);
        this.limit = limit;
        return this;
    }

    private Plan plan() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Missing endGroup()");
        return new Plan(groups.peek(), comparator, limit);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, plan());
    }

    public E findFirst() {
        List<E> rows = realm.store().select(clazz, plan());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return realm.store().select(clazz, plan()).size();
    }
}
