package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Stand-in for io.realm.RealmResults (Realm Java): the live result of a query. It runs the query
 * again when the store has changed since its last read; iterators walk a snapshot, so the loop may
 * delete what it visits.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery.Plan plan;
    private volatile Snapshot<E> snapshot;
    /** What the change listeners last saw. */
    List<?> delivered = new ArrayList<>();

    RealmResults(Realm realm, Class<E> clazz, RealmQuery.Plan plan) {
        this.realm = realm;
        this.clazz = clazz;
        this.plan = plan;
    }

    /**
     * The cached rows are dropped whenever the store-wide count moves, so a commit made on another
     * thread shows up at once; Realm Java's results on a thread advance only when that thread's
     * Realm refreshes.
     */
    List<E> evaluate() {
        RealmStore store = realm.store();
        int modCount = store.modCount();
        Snapshot<E> current = snapshot;
        if (current == null || current.modCount != modCount) {
            current = new Snapshot<>(store.select(clazz, plan), modCount);
            snapshot = current;
        }
        return current.rows;
    }

    private static final class Snapshot<E> {
        final List<E> rows;
        final int modCount;

        Snapshot(List<E> rows, int modCount) {
            this.rows = rows;
            this.modCount = modCount;
        }
    }

    @Override
    public E get(int location) {
        return evaluate().get(location);
    }

    @Override
    public int size() {
        return evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(evaluate()).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return new ArrayList<>(evaluate()).listIterator(index);
    }

    public E first() {
        List<E> list = evaluate();
        if (list.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return list.get(0);
    }

    public E last() {
        List<E> list = evaluate();
        if (list.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return list.get(list.size() - 1);
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.store().watch(this, listener);
    }

    public void removeAllChangeListeners() {
        realm.store().unwatchAll(this);
    }
}
