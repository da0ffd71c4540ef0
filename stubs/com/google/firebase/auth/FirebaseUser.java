// Stand-in for Firebase Authentication's FirebaseUser, written for this project; keeps the account in memory.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {

    private final FirebaseAuth auth;
    final String key;
    private final String providerId;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    private String password;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(FirebaseAuth auth, AuthCredential credential) {
        this.auth = auth;
        this.key = credential.key();
        this.providerId = credential.providerId;
        this.email = credential.password != null ? credential.id : null;
        this.password = credential.password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** One entry, for the provider the account signs in with: "password", "google.com" or "facebook.com". */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList((UserInfo) () -> providerId);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) displayName = request.displayName;
        if (request.photoUriSet) photoUrl = request.photoUri;
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        this.password = password;
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (auth.accounts.get(credential.key()) != this) {
            return Tasks.forException(new Exception("The credential does not belong to the signed-in user."));
        }
        Exception problem = check(credential);
        return problem != null ? Tasks.forException(problem) : Tasks.forResult(null);
    }

    /** Removes the account; when it is the signed-in one, this signs out. */
    public Task<Void> delete() {
        auth.removeAccount(this);
        return Tasks.forResult(null);
    }

    /** Null when the credential's password (if it carries one) is this account's password. */
    Exception check(AuthCredential credential) {
        if (credential.password != null && !credential.password.equals(password)) {
            return new Exception("The password is invalid.");
        }
        return null;
    }
}
