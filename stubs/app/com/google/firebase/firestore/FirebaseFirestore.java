// Stand-in for Cloud Firestore's FirebaseFirestore: documents held in this process, seeded from
// stubs/firestore.properties (path relative to the working directory; keys "collection/document.field").
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<String> watchedPaths = new ArrayList<>();
    private final List<EventListener<DocumentSnapshot>> watchers = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.seed(new File("stubs/firestore.properties"));
        }
        return instance;
    }

    private void seed(File file) {
        if (!file.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : p.stringPropertyNames()) {
            int dot = key.indexOf('.', key.lastIndexOf('/'));
            Map<String, Object> doc = documents.get(key.substring(0, dot));
            if (doc == null) {
                doc = new HashMap<>();
                documents.put(key.substring(0, dot), doc);
            }
            doc.put(key.substring(dot + 1), p.getProperty(key));
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized DocumentSnapshot read(String path) {
        Map<String, Object> doc = documents.get(path);
        return new DocumentSnapshot(doc == null ? null : new HashMap<>(doc));
    }

    /** Sets fields of an existing document (fields == null deletes it); false when there is none to update. */
    synchronized boolean write(String path, Map<String, Object> fields) {
        if (fields == null) {
            documents.remove(path);
        } else if (documents.containsKey(path)) {
            // Field names are used as plain keys, so "a.b" is a key of its own; the real update
            // treats dots as a path into nested maps.
            documents.get(path).putAll(fields);
        } else {
            return false;
        }
        for (int i = 0; i < watchedPaths.size(); i++) {
            if (watchedPaths.get(i).equals(path)) {
                deliver(path, watchers.get(i));
            }
        }
        return true;
    }

    synchronized void listen(String path, EventListener<DocumentSnapshot> listener) {
        watchedPaths.add(path);
        watchers.add(listener);
    }

    void deliver(final String path, final EventListener<DocumentSnapshot> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(read(path), null);
            }
        });
    }
}
