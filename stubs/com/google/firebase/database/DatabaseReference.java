// Stand-in for Firebase Realtime Database's DatabaseReference, written for this project; writes the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The path may hold several keys, as in "a/b". */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /** Null removes the node. */
    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, TreeValues.toTree(value)));
        return Tasks.forResult(null);
    }

    /** Each key is a path below this one, as in "a/b"; all are written together. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(FirebaseDatabase.join(path, entry.getKey()), TreeValues.toTree(entry.getValue()));
        }
        database.write(values);
        return Tasks.forResult(null);
    }
}
