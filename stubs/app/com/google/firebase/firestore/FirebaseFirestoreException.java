// Stand-in for Cloud Firestore's FirebaseFirestoreException.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    FirebaseFirestoreException(String message) {
        super(message);
    }
}
