// Stand-in for Firebase's DatabaseReference: a path in the app's in-memory database (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** The node at a path below this one ("a/b" goes down two levels, "" stays here). */
    public DatabaseReference child(String path) {
        List<String> below = new ArrayList<>(this.path);
        below.addAll(FirebaseDatabase.segments(path));
        return new DatabaseReference(below);
    }

    /** The parent node, or null at the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(new ArrayList<>(path.subList(0, path.size() - 1)));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes each value (its key a path below this node; null removes it) and tells the listener when done. */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        FirebaseDatabase.getInstance().update(path, update);
        if (listener != null) FirebaseDatabase.getInstance().post(() -> listener.onComplete(null, this));
    }

    @Override public String toString() {
        return "/" + String.join("/", path);
    }
}
