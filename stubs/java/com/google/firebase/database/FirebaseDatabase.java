package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's Realtime Database: the game's data server for one process. One tree of
 * plain values in memory, shared by every account that signs in during the run, starting from the
 * class-path resource /server/database.json (empty if missing). Changes are applied at once on the
 * calling thread; listener callbacks are posted to the main thread (see deliver).
 *
 * The tree is never changed in place: a write builds new maps along its path, so a snapshot can
 * hold the value it was given. The jackpot rooms' server (JackpotRoomServer) runs beside it.
 */
public class FirebaseDatabase {

    static final Object LOCK = new Object();
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object SEED = loadSeed();

    private static Object root = SEED;
    private static boolean inUse;
    private static final List<Registration> registrations = new ArrayList<>();
    /** Paths that onDisconnect().removeValue() keeps for the end of the connection. */
    static final Set<List<String>> onDisconnect = new HashSet<>();
    /**
     * For tests: paths (e.g. "config") whose next read or write, at the path or below it, the server
     * refuses as its rules would: the read gets onCancelled, the write or transaction fails and
     * changes nothing.
     */
    public static final Set<String> REFUSE_ONCE = new HashSet<>();

    static {
        reset();
    }

    static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * For tests: puts the tree back to the seed, drops every listener, kept onDisconnect removal
     * and denied path, starts a fresh rooms' server, and allows setPersistenceEnabled again.
     */
    public static void reset() {
        synchronized (LOCK) {
            for (Registration r : registrations) r.active = false;
            registrations.clear();
            onDisconnect.clear();
            REFUSE_ONCE.clear();
            root = SEED;
            JackpotRoomServer.start();
            inUse = false;
        }
    }

    public DatabaseReference getReference() {
        return getReference("");
    }

    public DatabaseReference getReference(String path) {
        synchronized (LOCK) {
            inUse = true;
        }
        return new DatabaseReference(DatabaseReference.join(new ArrayList<>(), path));
    }

    /** Accepted; throws once the database is in use, as Firebase does. */
    public void setPersistenceEnabled(boolean enabled) {
        synchronized (LOCK) {
            if (inUse) {
                throw new DatabaseException("setPersistenceEnabled() must be called before any other use of FirebaseDatabase");
            }
        }
    }

    private static Object loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/server/database.json")) {
            if (in == null) return null;
            return Mapper.toPlain(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Object.class));
        } catch (java.io.IOException e) {
            throw new DatabaseException("Could not read /server/database.json", e);
        }
    }

    static Object read(List<String> path) {
        synchronized (LOCK) {
            return get(root, path);
        }
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(Mapper.KEYS);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), e.getValue());
        }
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Applies plain values at their paths as one change and posts to the listeners it changes. */
    static Task<Void> apply(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            for (List<String> path : writes.keySet()) {
                if (refused(path)) {
                    TaskCompletionSource<Void> source = new TaskCompletionSource<>();
                    source.setException(new DatabaseException("Firebase Database error: Permission denied"));
                    return source.getTask();
                }
            }
            Object old = root;
            for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
                Object value = e.getValue();
                if (value instanceof Map && ((Map<?, ?>) value).get(".sv") instanceof Map) {
                    Object now = get(root, e.getKey());
                    value = Mapper.toPlain((now instanceof Number ? ((Number) now).doubleValue() : 0)
                            + ((Number) ((Map<?, ?>) ((Map<?, ?>) value).get(".sv")).get("increment")).doubleValue());
                }
                root = with(root, e.getKey(), 0, value);
            }
            for (Registration r : registrations) {
                Object now = r.query.view(get(root, r.query.path));
                if (!Objects.equals(r.query.view(get(old, r.query.path)), now)) deliver(r, now);
            }
        }
        return done();
    }

    static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    static void addListener(Query query, ValueEventListener listener, boolean single) {
        synchronized (LOCK) {
            if (refused(query.path)) {
                DatabaseError error = new DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied");
                post(() -> post(() -> listener.onCancelled(error)));
                return;
            }
            Registration r = new Registration(query, listener, single);
            registrations.add(r);
            deliver(r, query.view(get(root, query.path)));
        }
    }

    /** True, once, for a path at or below one in REFUSE_ONCE. */
    static boolean refused(List<String> path) {
        String joined = String.join("/", path);
        for (String refused : REFUSE_ONCE) {
            if (joined.equals(refused) || joined.startsWith(refused + "/")) {
                REFUSE_ONCE.remove(refused);
                return true;
            }
        }
        return false;
    }

    static void removeListener(Query query, ValueEventListener listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.query.path.equals(query.path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * The answer comes back after the caller's step: it is posted twice, so the work that the calling
     * code posts to the main thread right after asking runs before it, as with a server's round trip.
     */
    private static void deliver(Registration r, Object view) {
        DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), view, r.query.orderBy);
        post(() -> post(() -> {
            if (!r.active) return;
            if (r.single) {
                synchronized (LOCK) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
            r.listener.onDataChange(snapshot);
        }));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
