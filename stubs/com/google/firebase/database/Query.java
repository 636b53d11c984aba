// Stand-in for Firebase's Query: listening to a node of the app's in-memory database (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    /** Children in the order of their keys, which is the order the stand-in always keeps. */
    public Query orderByKey() {
        return this;
    }

    /** The children there are arrive first as onChildAdded; later writes as onChildAdded, onChildChanged, onChildRemoved. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().addChildEventListener(path, listener);
        return listener;
    }

    /** The node's value now, and again each time it changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().addValueEventListener(path, listener);
        return listener;
    }
}
