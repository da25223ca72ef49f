// Stand-in for Cloud Firestore's DocumentReference: a document of the in-process stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.concurrent.Callable;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return new Task<>(new Callable<DocumentSnapshot>() {
            @Override
            public DocumentSnapshot call() {
                return db.read(path);
            }
        });
    }

    /** The listener gets the document now (later on the main looper) and after each change. */
    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        db.listen(path, listener);
        db.deliver(path, listener);
    }

    /** Fails when the document does not exist. */
    public Task<Void> update(final String field, final Object value) {
        return new Task<>(new Callable<Void>() {
            @Override
            public Void call() throws FirebaseFirestoreException {
                if (!db.write(path, Collections.singletonMap(field, value))) {
                    throw new FirebaseFirestoreException("No document to update: " + path);
                }
                return null;
            }
        });
    }

    public Task<Void> delete() {
        return new Task<>(new Callable<Void>() {
            @Override
            public Void call() {
                db.write(path, null);
                return null;
            }
        });
    }
}
