// Stand-in for Firebase Authentication's AuthResult, written for this project.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
