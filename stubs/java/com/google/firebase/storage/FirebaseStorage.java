// Stand-in for Firebase Storage: the game server's bucket (BUCKET), whose objects are the class-path
// resources under /server/storage/; other buckets hold nothing.
package com.google.firebase.storage;

public class FirebaseStorage {
    static final String BUCKET = "firebase-bucket.example";

    private static final FirebaseStorage sInstance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    /**
     * url: "gs://bucket" or "gs://bucket/path".
     */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) {
            throw new IllegalArgumentException("Not a gs:// url: " + url);
        }
        String location = url.substring("gs://".length());
        int slash = location.indexOf('/');
        return slash < 0 ? new StorageReference(location, "")
                : new StorageReference(location.substring(0, slash), location.substring(slash + 1));
    }
}
