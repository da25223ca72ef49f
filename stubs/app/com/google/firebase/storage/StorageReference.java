// Stand-in for Firebase Cloud Storage's StorageReference: a path in the stand-in's host folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference getRoot() {
        return storage.getReference();
    }

    /** Empty segments are ignored. */
    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String s : pathString.split("/")) {
            if (!s.isEmpty()) {
                p.append(p.length() > 0 ? "/" : "").append(s);
            }
        }
        return new StorageReference(storage, p.toString());
    }

    /** "/" and the path, as Firebase gives it. */
    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The objects and folders directly under this path, by name; none when the folder is missing. */
    public Task<ListResult> listAll() {
        return new Task<>(new Callable<ListResult>() {
            @Override
            public ListResult call() {
                List<StorageReference> items = new ArrayList<>(), prefixes = new ArrayList<>();
                File[] files = new File(storage.folder, path).listFiles();
                if (files != null) {
                    Arrays.sort(files);
                    for (File f : files) {
                        (f.isDirectory() ? prefixes : items).add(child(f.getName()));
                    }
                }
                return new ListResult(items, prefixes);
            }
        });
    }

    /** Copies the local file into storage; fails with a FileNotFoundException when it is missing. */
    public UploadTask putFile(final Uri uri) {
        return new UploadTask(new Callable<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot call() throws IOException {
                File target = new File(storage.folder, path);
                // The URI's path is opened as a host file, so content URIs, which the real putFile
                // reads through the content resolver, are not handled here.
                copy(new File(uri.getPath()), target);
                return new UploadTask.TaskSnapshot(new StorageMetadata(target.getName()));
            }
        });
    }

    /** Copies the stored object to destination; fails with a FileNotFoundException when there is none. */
    public FileDownloadTask getFile(final File destination) {
        return new FileDownloadTask(new Callable<FileDownloadTask.TaskSnapshot>() {
            @Override
            public FileDownloadTask.TaskSnapshot call() throws IOException {
                File source = new File(storage.folder, path);
                if (path.isEmpty() || !source.isFile()) {
                    throw new FileNotFoundException("No object at " + path);
                }
                copy(source, destination);
                return new FileDownloadTask.TaskSnapshot();
            }
        });
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            File dir = to.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
    }
}
