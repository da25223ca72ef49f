// Stand-in for Firebase Cloud Storage's FileDownloadTask: a copy from the stand-in's host folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
