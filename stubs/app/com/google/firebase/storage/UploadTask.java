// Stand-in for Firebase Cloud Storage's UploadTask: an upload into the stand-in's host folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {

        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
