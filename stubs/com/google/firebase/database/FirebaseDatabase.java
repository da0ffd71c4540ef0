// Stand-in for Firebase Realtime Database's FirebaseDatabase, written for this project; keeps data in memory
// as one tree in this process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * Null when empty, else a Map of child nodes. Leaves are String, Long, Double or Boolean. A map is never
     * changed once built: a write copies the maps along its path, so snapshots can keep old trees.
     */
    private Object root;
    private final List<Listening> listenings = new ArrayList<>();

    private static class Listening {
        final List<String> path;
        final ValueEventListener listener;
        Object last;

        Listening(List<String> path, ValueEventListener listener, Object last) {
            this.path = path;
            this.listener = listener;
            this.last = last;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Empties the tree and forgets every listener, so a test can start afresh. */
    public static synchronized void reset() {
        FirebaseDatabase database = getInstance();
        synchronized (database) {
            database.root = null;
            database.listenings.clear();
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    static List<String> join(List<String> path, String more) {
        List<String> joined = new ArrayList<>(path);
        for (String part : more.split("/")) {
            if (!part.isEmpty()) joined.add(part);
        }
        return joined;
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Writes each tree value (null removes) at its path, then tells every listener whose value changed. */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            root = with(root, entry.getKey(), 0, entry.getValue());
        }
        for (Listening listening : listenings) {
            Object now = read(listening.path);
            if (!Objects.equals(now, listening.last)) {
                listening.last = now;
                deliver(listening, now);
            }
        }
    }

    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        Map<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) copy.put((String) entry.getKey(), entry.getValue());
        }
        String key = path.get(depth);
        Object child = with(copy.get(key), path, depth + 1, value);
        if (child == null) copy.remove(key); else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    synchronized void listen(List<String> path, ValueEventListener listener) {
        Listening listening = new Listening(path, listener, read(path));
        listenings.add(listening);
        deliver(listening, listening.last);
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        listenings.removeIf(listening -> listening.listener == listener && listening.path.equals(path));
    }

    /** Events reach the listener on the main thread, as the app expects from the real service. */
    private void deliver(Listening listening, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean active;
            synchronized (this) {
                active = listenings.contains(listening);
            }
            if (active) listening.listener.onDataChange(new DataSnapshot(value));
        });
    }
}
