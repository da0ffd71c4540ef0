// Stand-in for Google Play services' answer to the Google sign-out (a sign-in service on the phone that this host
// lacks), written for this project: a Robolectric shadow, applied to every run by robolectric.properties, of
// play-services-auth 20.7.0's GoogleSignInApi class. It lets the library forget the signed-in Google account on
// this device, as it does when Play services are missing, and answers that the sign-out succeeded.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.auth.api.signin.internal.zbm;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.auth.api.signin.internal.zbd")
public class PlayServicesSignOut {

    @Implementation
    protected PendingResult<Status> signOut(GoogleApiClient client) {
        return zbm.zbg(client, client.getContext(), true);
    }
}
