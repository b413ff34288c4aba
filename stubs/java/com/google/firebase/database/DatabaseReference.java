package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DatabaseReference: a location in the in-process server's tree. Writes
 * are applied at once and return a completed Task.
 */
public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCount;

    DatabaseReference(List<String> path) {
        super(path, null, false, null);
    }

    /** The path's segments after base's; leading, trailing and double slashes are dropped. */
    static List<String> join(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) out.add(key);
        }
        return Collections.unmodifiableList(out);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(join(this.path, path));
    }

    /** A new child whose key sorts after the earlier ones; nothing is written. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
            append(key, lastPushTime, 8);
            append(key, pushCount++, 12);
        }
        return child(key.toString());
    }

    private static void append(StringBuilder out, long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        out.append(chars);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.apply(Collections.singletonMap(path, Mapper.toPlain(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Each key is a path under this location; null deletes; all are one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(join(path, e.getKey()), Mapper.toPlain(e.getValue()));
        }
        return FirebaseDatabase.apply(writes);
    }

    /**
     * Runs the handler on the main thread, after this call returns, on the current value; on a
     * refused path it only reports the error.
     */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(() -> {
            if (FirebaseDatabase.refused(path)) {
                handler.onComplete(new DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied"),
                        false, new DataSnapshot(this, FirebaseDatabase.read(path), null));
                return;
            }
            Transaction.Result result;
            Object now;
            synchronized (FirebaseDatabase.LOCK) {
                result = handler.doTransaction(new MutableData(FirebaseDatabase.read(path)));
                if (result.success) setValue(result.value);
                now = FirebaseDatabase.read(path);
            }
            handler.onComplete(null, result.success, new DataSnapshot(this, now, null));
        });
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }
}
