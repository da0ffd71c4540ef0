// Stand-in for Firebase Authentication's GoogleAuthProvider, written for this project.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    /** The account is known by the ID token, or by the access token when there is no ID token. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken, null);
    }
}
