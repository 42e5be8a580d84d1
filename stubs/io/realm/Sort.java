package io.realm;

/**
 * Stand-in for io.realm.Sort (Realm Java): the order of a query's sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
