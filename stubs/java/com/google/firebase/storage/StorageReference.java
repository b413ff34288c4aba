// Stand-in for Firebase Storage's StorageReference: copies a stored object off the main thread and
// reports success, or failure for a missing object, on the main thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final Executor IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "storage");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mBucket;
    private final String mPath;

    StorageReference(String bucket, String path) {
        mBucket = bucket;
        mPath = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(mBucket, mPath.isEmpty() ? path : mPath + "/" + path);
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        return copyTo(destination, new FileDownloadTask.TaskSnapshot());
    }

    /**
     * A file: Uri to a fresh copy of the object in the app's cache.
     */
    public Task<Uri> getDownloadUrl() {
        // Gives a file: Uri to a downloaded local copy here, whereas Firebase gives an https
        // download URL without downloading anything.
        File copy = new File(FirebaseApp.getInstance().getApplicationContext().getCacheDir(),
                "storage/" + mPath);
        return copyTo(copy, Uri.fromFile(copy));
    }

    private <T> Task<T> copyTo(File file, T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        IO.execute(() -> {
            try {
                copy(file);
                MAIN.post(() -> source.setResult(result));
            } catch (Exception e) {
                MAIN.post(() -> source.setException(e));
            }
        });
        return source.getTask();
    }

    private void copy(File file) throws Exception {
        InputStream in = FirebaseStorage.BUCKET.equals(mBucket)
                ? StorageReference.class.getResourceAsStream("/server/storage/" + mPath) : null;
        if (in == null) {
            // Firebase reports a missing object as a StorageException (object not found), not as a
            // FileNotFoundException.
            throw new FileNotFoundException("Object does not exist at gs://" + mBucket + "/" + mPath);
        }
        file.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
