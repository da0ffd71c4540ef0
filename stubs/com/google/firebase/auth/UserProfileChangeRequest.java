// Stand-in for Firebase Authentication's UserProfileChangeRequest, written for this project.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {

    String displayName;
    boolean displayNameSet;
    Uri photoUri;
    boolean photoUriSet;

    /** Only the fields that were set change the profile. */
    public static class Builder {

        private final UserProfileChangeRequest request = new UserProfileChangeRequest();

        public Builder setDisplayName(String displayName) {
            request.displayName = displayName;
            request.displayNameSet = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            request.photoUri = photoUri;
            request.photoUriSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return request;
        }
    }
}
