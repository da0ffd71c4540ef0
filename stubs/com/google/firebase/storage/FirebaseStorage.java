// Stand-in for Firebase Cloud Storage's FirebaseStorage, written for this project; keeps the files in a local
// folder named by the system property "firebase.storage.root" (default: <java.io.tmpdir>/firebase-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** Read on each use, so a test may set the property at any time. */
    static File root() {
        String root = System.getProperty("firebase.storage.root");
        return root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** "gs://bucket/some/path": the bucket is ignored, the path is taken below the root folder. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("Not a gs:// URL: " + url);
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return new StorageReference(slash < 0 ? "" : rest.substring(slash + 1));
    }
}
