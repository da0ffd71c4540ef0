// Stand-in for Firebase Realtime Database's Query, written for this project; reads the in-memory tree.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** Nothing to do: all data is already held in this process. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Called on the main thread with the current value, then after each change of the value at this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    /** The listener, added at this path, is told of no more changes. */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
