// Stand-in for Firebase Authentication's AuthCredential, written for this project: a provider id with an
// e-mail and password, or with a token.
package com.google.firebase.auth;

public class AuthCredential {

    final String providerId;
    /** The e-mail for "password" credentials, else the provider's token. */
    final String id;
    /** Null except for e-mail credentials. */
    final String password;

    AuthCredential(String providerId, String id, String password) {
        this.providerId = providerId;
        this.id = id;
        this.password = password;
    }

    String key() {
        return providerId + ":" + id;
    }
}
