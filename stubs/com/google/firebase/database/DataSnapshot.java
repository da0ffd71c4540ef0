// Stand-in for Firebase Realtime Database's DataSnapshot, written for this project: the value at a path when
// the event was raised.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Null when there is no value; a node gives a HashMap of its children; whole numbers are Long. */
    public Object getValue() {
        return TreeValues.fromTree(value);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
