// Stand-in for Firebase Authentication's EmailAuthProvider, written for this project.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password);
    }
}
