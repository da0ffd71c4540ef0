// Stand-in for Firebase Authentication's UserInfo (one provider entry of a user), written for this project.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
