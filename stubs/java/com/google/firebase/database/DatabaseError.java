package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError. The in-process server fails only a transaction on a path
 * that a test denies (FirebaseDatabase.DENIED); the code the app checks is here for its callbacks.
 */
public class DatabaseError {

    public static final int NETWORK_ERROR = -24;
    public static final int PERMISSION_DENIED = -3;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
