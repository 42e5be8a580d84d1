package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for io.realm.RealmList (Realm Java): the list type of the models' to-many fields. An
 * unmanaged list is a plain list; the store gives managed objects lists of managed objects.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) throw new IllegalArgumentException("The objects argument cannot be null");
        addAll(Arrays.asList(objects));
    }
}
