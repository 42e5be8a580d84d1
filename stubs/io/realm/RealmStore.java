package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Stand-in for the storage engine of Realm Java (io.realm): the native library only runs on
 * Android devices. One store per database path keeps the managed objects of each model class in
 * memory. Managed objects are plain instances of the model classes owned by the store; their
 * persisted fields (every instance field that is not static, transient or @Ignore) are read and
 * written by reflection. Write transactions are serialized; a cancelled transaction restores the
 * tables and field values of when it began. Listeners fire after each commit that changed what
 * they watch, posted to the looper of the thread that registered them.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    /** Managed object -> its store (live or deleted). */
    private static final Map<Object, RealmStore> OWNERS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Class<?>, List<Field>> FIELDS = Collections.synchronizedMap(new HashMap<>());
    private static final int LINK_DEPTH = 4;

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    /** true: live, false: deleted. */
    private final Map<Object, Boolean> states = new IdentityHashMap<>();
    private int modCount;

    // journal of the open write transaction
    private Map<Class<?>, List<Object>> savedTables;
    private Map<Object, Boolean> savedStates;
    /** The field values of every live object when the transaction began. */
    private final Map<Object, Object[]> savedValues = new IdentityHashMap<>();
    private final Set<Object> touched = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Map<Object, List<Watcher>> objectWatchers = new IdentityHashMap<>();
    private final Map<RealmResults<?>, List<Watcher>> resultsWatchers = new IdentityHashMap<>();

    static synchronized RealmStore forPath(String path) {
        return STORES.computeIfAbsent(path, p -> new RealmStore());
    }

    static RealmStore ownerOf(Object object) {
        return object == null ? null : OWNERS.get(object);
    }

    synchronized int modCount() {
        return modCount;
    }

    synchronized boolean isLive(Object object) {
        return Boolean.TRUE.equals(states.get(object));
    }

    // ---------------------------------------------------------------- reflection

    static List<Field> persistedFields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = t; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class))
                        continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return list;
        });
    }

    /**
     * When the exact name is not a persisted field, this stub also tries the name with an "is"
     * prefix added or removed; Realm Java looks the name up only as given and throws
     * IllegalArgumentException for such an alias.
     */
    static Field field(Class<?> type, String name) {
        for (Field f : persistedFields(type)) {
            if (f.getName().equals(name)) return f;
        }
        // a Java field "banned" is queried as "isBanned" and the other way round
        String other = name.length() > 2 && name.startsWith("is") && Character.isUpperCase(name.charAt(2))
                ? Character.toLowerCase(name.charAt(2)) + name.substring(3)
                : "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Field f : persistedFields(type)) {
            if (f.getName().equals(other)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : persistedFields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments", e);
        }
    }

    /** The values a field path reaches: links are followed, a list of links fans out. */
    static List<Object> values(Object object, String path) {
        String[] names = path.split("\\.");
        List<Object> current = Collections.singletonList(object);
        for (int i = 0; i < names.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o == null ? null : get(field(o.getClass(), names[i]), o);
                if (v instanceof RealmList && i < names.length - 1) next.addAll((RealmList<?>) v);
                else next.add(v);
            }
            current = next;
        }
        return current;
    }

    // ---------------------------------------------------------------- reads

    synchronized <E> List<E> select(Class<E> type, RealmQuery.Plan plan) {
        List<E> out = new ArrayList<>();
        List<Object> table = tables.get(type);
        if (table != null) {
            for (Object o : table) {
                if (plan.predicate.test(o)) out.add(type.cast(o));
            }
        }
        if (plan.comparator != null) out.sort(plan.comparator);
        if (plan.limit >= 0 && out.size() > plan.limit) out = new ArrayList<>(out.subList(0, (int) plan.limit));
        return out;
    }

    // ---------------------------------------------------------------- writes

    synchronized void begin() {
        savedTables = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet())
            savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
        savedStates = new IdentityHashMap<>(states);
        savedValues.clear();
        touched.clear();
        // Plain fields accept writes outside any transaction, where Realm Java throws
        // IllegalStateException. Because the baseline is taken here, such a write becomes part of
        // it, so it is neither reported to listeners nor undone by a later rollback.
        for (List<Object> table : tables.values())
            for (Object o : table) savedValues.put(o, snapshot(o));
    }

    private Object[] snapshot(Object o) {
        List<Field> fields = persistedFields(o.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = get(fields.get(i), o);
            values[i] = v instanceof List ? new ArrayList<>((List<?>) v) : v;
        }
        return values;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a, y = (List<?>) b;
            if (x.size() != y.size()) return false;
            for (int i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        if (a instanceof RealmModel || b instanceof RealmModel) return a == b;
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b);
        return Objects.equals(a, b);
    }

    synchronized <E> E copyOrUpdate(E object, Map<Object, Object> done) {
        if (object == null) return null;
        if (isLive(object)) return object;
        if (OWNERS.containsKey(object)) throw new IllegalArgumentException("Object has been deleted or belongs to another Realm");
        Object known = done.get(object);
        @SuppressWarnings("unchecked") Class<E> type = (Class<E>) object.getClass();
        if (known != null) return type.cast(known);
        Field pk = primaryKey(type);
        E target = null;
        if (pk != null) {
            Object key = get(pk, object);
            for (Object o : tables.getOrDefault(type, Collections.emptyList())) {
                if (same(get(pk, o), key)) {
                    target = type.cast(o);
                    break;
                }
            }
        }
        if (target == null) {
            target = newInstance(type);
            tables.computeIfAbsent(type, t -> new ArrayList<>()).add(target);
            states.put(target, Boolean.TRUE);
            OWNERS.put(target, this);
        }
        done.put(object, target);
        for (Field f : persistedFields(type)) {
            Object v = get(f, object);
            if (v instanceof RealmModel) {
                v = copyOrUpdate(v, done);
            } else if (v instanceof RealmList || (v == null && RealmList.class.isAssignableFrom(f.getType()))) {
                RealmList<Object> list = new RealmList<>();
                if (v != null)
                    for (Object e : (RealmList<?>) v) list.add(e instanceof RealmModel ? copyOrUpdate(e, done) : e);
                v = list;
            }
            set(f, target, v);
        }
        touched.add(target);
        modCount++;
        return target;
    }

    synchronized void delete(Object object) {
        if (!OWNERS.containsKey(object))
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (!isLive(object))
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        List<Object> table = tables.get(object.getClass());
        if (table != null) table.removeIf(o -> o == object);
        // The deleted object keeps its field values, and the model's own code can still read and
        // write them; Realm Java throws IllegalStateException when a deleted managed object is
        // accessed.
        states.put(object, Boolean.FALSE);
        touched.add(object);
        modCount++;
    }

    synchronized void deleteAll() {
        for (List<Object> t : tables.values()) {
            for (Object o : t) {
                states.put(o, Boolean.FALSE);
                touched.add(o);
            }
        }
        tables.clear();
        modCount++;
    }

    /** Puts back the tables and the field values of when the transaction began. */
    synchronized void rollback() {
        if (savedTables == null) return;
        for (Object o : states.keySet()) {
            // Objects created during the cancelled transaction lose their owner, so
            // RealmObject.isManaged then gives false and isValid gives true for them; in Realm
            // Java they stay managed and become invalid.
            if (!savedStates.containsKey(o)) OWNERS.remove(o);
        }
        tables.clear();
        tables.putAll(savedTables);
        states.clear();
        states.putAll(savedStates);
        for (Map.Entry<Object, Object[]> e : savedValues.entrySet()) {
            List<Field> fields = persistedFields(e.getKey().getClass());
            for (int i = 0; i < fields.size(); i++) {
                Object v = e.getValue()[i];
                set(fields.get(i), e.getKey(), v instanceof List ? new RealmList<>(((List<?>) v).toArray()) : v);
            }
        }
        endTransaction();
    }

    private void endTransaction() {
        savedTables = null;
        savedStates = null;
        savedValues.clear();
        touched.clear();
        modCount++;
    }

    /**
     * Ends the transaction and returns the listener calls it causes. Every live object whose
     * fields changed (through the store or its setters) counts as changed; objects it now links
     * that the store does not hold are copied in (or update the stored one of the same primary
     * key), and links to deleted objects are dropped, as Realm does.
     */
    synchronized List<Runnable> commit() {
        Map<Object, Object> done = new IdentityHashMap<>();
        for (List<Object> table : new ArrayList<>(tables.values())) {
            for (Object o : new ArrayList<>(table)) {
                Object[] before = savedValues.get(o);
                Object[] now = snapshot(o);
                boolean changed = before == null;
                for (int i = 0; !changed && i < now.length; i++) changed = !same(now[i], before[i]);
                if (changed) {
                    touched.add(o);
                    adopt(o, done);
                }
                dropDeleted(o);
            }
        }
        List<Runnable> calls = new ArrayList<>();
        if (!touched.isEmpty()) {
            for (Map.Entry<Object, List<Watcher>> e : objectWatchers.entrySet()) {
                Object object = e.getKey();
                if (!reaches(object, LINK_DEPTH)) continue;
                boolean deleted = !isLive(object);
                for (Watcher w : new ArrayList<>(e.getValue())) calls.add(w.call(object, deleted));
            }
            for (Map.Entry<RealmResults<?>, List<Watcher>> e : resultsWatchers.entrySet()) {
                RealmResults<?> results = e.getKey();
                List<?> now = results.evaluate();
                boolean changed = !same(now, results.delivered);
                for (Object o : now) changed = changed || reaches(o, LINK_DEPTH);
                results.delivered = new ArrayList<>(now);
                if (changed)
                    for (Watcher w : new ArrayList<>(e.getValue())) calls.add(w.call(results, false));
            }
        }
        endTransaction();
        return calls;
    }

    @SuppressWarnings("unchecked")
    private void adopt(Object o, Map<Object, Object> done) {
        for (Field f : persistedFields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmModel && !OWNERS.containsKey(v)) {
                set(f, o, copyOrUpdate(v, done));
            } else if (v instanceof RealmList) {
                List<Object> list = (List<Object>) v;
                for (int i = 0; i < list.size(); i++)
                    if (list.get(i) instanceof RealmModel && !OWNERS.containsKey(list.get(i)))
                        list.set(i, copyOrUpdate(list.get(i), done));
            }
        }
    }

    private void dropDeleted(Object o) {
        for (Field f : persistedFields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmModel && OWNERS.get(v) == this && !isLive(v)) {
                set(f, o, null);
                touched.add(o);
            } else if (v instanceof RealmList
                    && ((RealmList<?>) v).removeIf(e -> e instanceof RealmModel && OWNERS.get(e) == this && !isLive(e))) {
                touched.add(o);
            }
        }
    }

    private boolean reaches(Object o, int depth) {
        if (touched.contains(o)) return true;
        if (depth == 0 || !isLive(o)) return false;
        for (Field f : persistedFields(o.getClass())) {
            Object v = get(f, o);
            if (v instanceof RealmModel && reaches(v, depth - 1)) return true;
            if (v instanceof RealmList)
                for (Object e : (RealmList<?>) v) if (e instanceof RealmModel && reaches(e, depth - 1)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- copies out

    @SuppressWarnings("unchecked")
    synchronized <E> E detach(E object, Map<Object, Object> done) {
        if (!OWNERS.containsKey(object))
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        if (!isLive(object))
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        Object known = done.get(object);
        if (known != null) return (E) known;
        E copy = (E) newInstance(object.getClass());
        done.put(object, copy);
        for (Field f : persistedFields(object.getClass())) {
            Object v = get(f, object);
            if (v instanceof RealmModel) {
                v = isLive(v) ? detach(v, done) : null;
            } else if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (RealmList<?>) v) {
                    if (!(e instanceof RealmModel)) list.add(e);
                    else if (isLive(e)) list.add(detach(e, done));
                }
                v = list;
            }
            set(f, copy, v);
        }
        return copy;
    }

    // ---------------------------------------------------------------- listeners

    synchronized void watch(Object target, Object listener) {
        List<Watcher> list = target instanceof RealmResults
                ? resultsWatchers.computeIfAbsent((RealmResults<?>) target, r -> new ArrayList<>())
                : objectWatchers.computeIfAbsent(target, o -> new ArrayList<>());
        list.add(new Watcher(listener));
        if (target instanceof RealmResults)
            ((RealmResults<?>) target).delivered = new ArrayList<>(((RealmResults<?>) target).evaluate());
    }

    synchronized void unwatchAll(Object target) {
        if (target instanceof RealmResults) resultsWatchers.remove(target);
        else objectWatchers.remove(target);
    }

    static void deliver(List<Runnable> calls) {
        for (Runnable r : calls) r.run();
    }

    /** A listener and the looper of the thread that added it. */
    private static final class Watcher {
        final Object listener;
        final Handler handler;

        Watcher(Object listener) {
            this.listener = listener;
            Looper looper = Looper.myLooper();
            this.handler = looper == null ? null : new Handler(looper);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Runnable call(Object target, boolean deleted) {
            Runnable call = () -> {
                if (listener instanceof RealmObjectChangeListener)
                    ((RealmObjectChangeListener) listener).onChange((RealmModel) target, () -> deleted);
                else
                    ((RealmChangeListener) listener).onChange(target);
            };
            return () -> {
                if (handler == null) call.run();
                else handler.post(call);
            };
        }
    }
}
