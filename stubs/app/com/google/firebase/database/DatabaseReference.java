// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseReference {

    private final FirebaseDatabase db;
    final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    /** Empty segments ("//", a trailing "/") are ignored. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.segments(path, pathString));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores value at once (a plain object as the map of its public fields); the task completes later. */
    public Task<Void> setValue(Object value) {
        db.write(path, value);
        return done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(this, listener);
    }

    /** Fires now (later on the main looper) and again after every change at, above or below this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        db.deliver(this, listener);
        return listener;
    }

    private static Task<Void> done() {
        return new Task<>(new Callable<Void>() {
            @Override
            public Void call() {
                return null;
            }
        });
    }
}
