// Stand-in for Firebase Storage's FileDownloadTask: only its snapshot type, the result of
// StorageReference.getFile's task.
package com.google.firebase.storage;

public class FileDownloadTask {

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
