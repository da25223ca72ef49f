// Stand-in for Firebase Cloud Storage's StorageMetadata: the name of a stored object.
package com.google.firebase.storage;

public class StorageMetadata {

    private final String name;

    StorageMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
