// Stand-in for Firebase Realtime Database's DatabaseError, written for this project. Nothing here fails, so
// none is ever made; it exists for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
