/*
 * Stand-in for moshi-jsonapi (moe.banana:moshi-jsonapi, package moe.banana.jsonapi2), which no
 * registry here serves: a small JSON:API reader and writer on Moshi with the members the project calls.
 */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** A document whose primary data is a list of resources; the document is that list. */
public class ArrayDocument<DATA extends ResourceIdentifier> extends Document implements List<DATA> {

    private final List<DATA> data = new ArrayList<>();

    @Override
    List<? extends ResourceIdentifier> primary() {
        return data;
    }

    private DATA adopt(DATA element) {
        if (element instanceof Resource) {
            ((Resource) element).setDocument(this);
        }
        return element;
    }

    @Override public boolean add(DATA element) { return data.add(adopt(element)); }
    @Override public void add(int index, DATA element) { data.add(index, adopt(element)); }
    @Override public DATA set(int index, DATA element) { return data.set(index, adopt(element)); }
    @Override public boolean addAll(Collection<? extends DATA> c) { for (DATA e : c) add(e); return !c.isEmpty(); }
    @Override public boolean addAll(int index, Collection<? extends DATA> c) { for (DATA e : c) add(index++, e); return !c.isEmpty(); }
    @Override public int size() { return data.size(); }
    @Override public boolean isEmpty() { return data.isEmpty(); }
    @Override public boolean contains(Object o) { return data.contains(o); }
    @Override public Iterator<DATA> iterator() { return data.iterator(); }
    @Override public Object[] toArray() { return data.toArray(); }
    @Override public <A> A[] toArray(A[] a) { return data.toArray(a); }
    @Override public boolean remove(Object o) { return data.remove(o); }
    @Override public boolean containsAll(Collection<?> c) { return data.containsAll(c); }
    @Override public boolean removeAll(Collection<?> c) { return data.removeAll(c); }
    @Override public boolean retainAll(Collection<?> c) { return data.retainAll(c); }
    @Override public void clear() { data.clear(); }
    @Override public DATA get(int index) { return data.get(index); }
    @Override public DATA remove(int index) { return data.remove(index); }
    @Override public int indexOf(Object o) { return data.indexOf(o); }
    @Override public int lastIndexOf(Object o) { return data.lastIndexOf(o); }
    @Override public ListIterator<DATA> listIterator() { return data.listIterator(); }
    @Override public ListIterator<DATA> listIterator(int index) { return data.listIterator(index); }
    @Override public List<DATA> subList(int fromIndex, int toIndex) { return data.subList(fromIndex, toIndex); }
}
