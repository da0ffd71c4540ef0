// Stand-in for Firebase Realtime Database's ValueEventListener, written for this project.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /** Never called by this stand-in: reads cannot be refused. */
    void onCancelled(DatabaseError error);
}
