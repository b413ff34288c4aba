package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Stand-in for Firebase's OnDisconnect. The removal is kept by the in-process server for the
 * moment this process's connection goes; within one run it never goes (the server lives in the
 * process), so a kept removal is never carried out.
 */
public class OnDisconnect {

    private final List<String> path;

    OnDisconnect(List<String> path) {
        this.path = path;
    }

    public Task<Void> removeValue() {
        synchronized (FirebaseDatabase.LOCK) {
            FirebaseDatabase.onDisconnect.add(path);
        }
        return FirebaseDatabase.done();
    }

    public Task<Void> cancel() {
        synchronized (FirebaseDatabase.LOCK) {
            FirebaseDatabase.onDisconnect.remove(path);
        }
        return FirebaseDatabase.done();
    }
}
