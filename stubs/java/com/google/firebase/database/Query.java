package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's Query: a location, optionally ordered by a child's value and kept to
 * the children whose value equals equalTo's.
 */
public class Query {

    final List<String> path;
    final String orderBy;
    final boolean filtered;
    final Object equal;

    Query(List<String> path, String orderBy, boolean filtered, Object equal) {
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equal = equal;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, filtered, equal);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, true, value);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderBy, true, value);
    }

    public Query equalTo(double value) {
        return new Query(path, orderBy, true, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** Accepted; the whole tree is always in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(this, listener);
    }

    /** The location's value as this query sees it: only the matching children if filtered. */
    Object view(Object value) {
        if (!filtered) return value;
        Map<String, Object> kept = new TreeMap<>(Mapper.KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (Mapper.compareValues(DataSnapshot.childValue(e.getValue(), orderBy), equal) == 0) {
                    kept.put((String) e.getKey(), e.getValue());
                }
            }
        }
        return kept.isEmpty() ? null : kept;
    }
}
