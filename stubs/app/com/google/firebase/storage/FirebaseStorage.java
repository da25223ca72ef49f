// Stand-in for Firebase Cloud Storage's FirebaseStorage: objects kept as files under
// <java.io.tmpdir>/stub-storage on the host.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File folder = new File(System.getProperty("java.io.tmpdir"), "stub-storage");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
