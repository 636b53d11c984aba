// Stand-in for the Firebase Realtime Database client (com.google.firebase.database), which no registry here
// serves and whose server can't be had: one in-memory tree per app, loaded when the app first asks for it
// from the JSON file named by the system property firebase.database.file (empty when unset). Writes change the
// tree, so a later read sees them, and the listeners hear of them on the main thread, as the real client's do.
// Only the members the offers engine calls.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Application app;
    private final Map<String, Object> root;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Each listener with its path and, for a child listener, the children it has been told of. */
    private final List<Object[]> listeners = new ArrayList<>();

    private FirebaseDatabase(Application app, Map<String, Object> root) {
        this.app = app;
        this.root = root;
    }

    /** The app's database (a new app starts from the file again, with no listeners). */
    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            String file = System.getProperty("firebase.database.file", "");
            Map<String, Object> root = new TreeMap<>();
            try {
                if (!file.isEmpty()) root = tree(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("firebase.database.file " + file + ": " + e, e);
            }
            instance = new FirebaseDatabase(app, root);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** The JSON as the client gives it: maps, lists, Long for whole numbers, Double for others. */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) return tree((JSONObject) json);
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : normal(json);
    }

    private static Map<String, Object> tree(JSONObject o) throws Exception {
        Map<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object v = value(o.get(k));
            if (v != null) map.put(k, v);
        }
        return map;
    }

    /** A written value as stored: numbers as Long or Double, maps and lists copied. */
    @SuppressWarnings("unchecked")
    static Object normal(Object v) {
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) ((Number) v).longValue() : (Object) d;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) if (e.getValue() != null) map.put(e.getKey(), normal(e.getValue()));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) v) list.add(normal(o));
            return list;
        }
        return v;
    }

    /** A copy of a stored value, maps as HashMap, for a snapshot. */
    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) map.put(e.getKey(), copy(e.getValue()));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) v) list.add(copy(o));
            return list;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private Object get(List<String> path) {
        Object node = root;
        for (String s : path) {
            if (node instanceof Map) node = ((Map<String, Object>) node).get(s);
            else if (node instanceof List && s.matches("[0-9]+") && Integer.parseInt(s) < ((List<Object>) node).size()) node = ((List<Object>) node).get(Integer.parseInt(s));
            else return null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> children(List<String> path) {
        Object node = get(path);
        Map<String, Object> out = new TreeMap<>();
        if (node instanceof Map) out.putAll((Map<String, Object>) node);
        if (node instanceof List) for (int i = 0; i < ((List<Object>) node).size(); i++) out.put(String.valueOf(i), ((List<Object>) node).get(i));
        return out;
    }

    DataSnapshot snapshot(List<String> path) {
        synchronized (root) {
            return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(get(path)));
        }
    }

    /** Writes each value (null removes) at its path below path, then tells the listeners what changed. */
    @SuppressWarnings("unchecked")
    void update(List<String> path, Map<String, Object> values) {
        synchronized (root) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                List<String> at = new ArrayList<>(path);
                at.addAll(segments(e.getKey()));
                Map<String, Object> node = root;
                for (int i = 0; i < at.size() - 1; i++) {
                    Object next = node.get(at.get(i));
                    if (!(next instanceof Map)) {
                        Map<String, Object> made = new TreeMap<>();
                        if (next instanceof List) for (int k = 0; k < ((List<Object>) next).size(); k++) made.put(String.valueOf(k), ((List<Object>) next).get(k));
                        node.put(at.get(i), made);
                        next = made;
                    }
                    node = (Map<String, Object>) next;
                }
                if (e.getValue() == null) node.remove(at.get(at.size() - 1));
                else node.put(at.get(at.size() - 1), normal(e.getValue()));
            }
            for (Object[] l : new ArrayList<>(listeners)) notify(l);
        }
    }

    void addChildEventListener(List<String> path, ChildEventListener listener) {
        synchronized (root) {
            Object[] l = {path, listener, new TreeMap<String, Object>()};
            listeners.add(l);
            notify(l);
        }
    }

    void addValueEventListener(List<String> path, ValueEventListener listener) {
        synchronized (root) {
            Object[] l = {path, listener, new Object[] {new Object()}};   // a value no node has: the first call always tells
            listeners.add(l);
            notify(l);
        }
    }

    /** Posts to the main thread the events a listener has not heard yet. */
    @SuppressWarnings("unchecked")
    private void notify(Object[] l) {
        List<String> path = (List<String>) l[0];
        if (l[1] instanceof ValueEventListener) {
            Object[] last = (Object[]) l[2];
            Object now = copy(get(path));
            if (Objects.equals(now, last[0])) return;
            last[0] = now;
            final DataSnapshot s = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(now));
            main.post(() -> ((ValueEventListener) l[1]).onDataChange(s));
            return;
        }
        ChildEventListener listener = (ChildEventListener) l[1];
        Map<String, Object> told = (Map<String, Object>) l[2], now = children(path);
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            final DataSnapshot s = new DataSnapshot(e.getKey(), copy(e.getValue()));
            final String before = previous;
            if (!told.containsKey(e.getKey())) main.post(() -> listener.onChildAdded(s, before));
            else if (!Objects.equals(copy(told.get(e.getKey())), copy(e.getValue()))) main.post(() -> listener.onChildChanged(s, before));
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : told.entrySet()) {
            final DataSnapshot s = new DataSnapshot(e.getKey(), copy(e.getValue()));
            if (!now.containsKey(e.getKey())) main.post(() -> listener.onChildRemoved(s));
        }
        told.clear();
        for (Map.Entry<String, Object> e : now.entrySet()) told.put(e.getKey(), copy(e.getValue()));
    }

    void post(Runnable r) {
        main.post(r);
    }
}
