// Stand-in for Firebase's DataSnapshot: a node's key and a copy of its value (see FirebaseDatabase).
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Maps as HashMap, lists as ArrayList, whole numbers as Long, other numbers as Double; null when there is nothing. */
    public Object getValue() {
        return value;
    }

    @Override public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
