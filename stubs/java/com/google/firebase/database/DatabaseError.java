package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError. The in-process server never fails, so it hands none out;
 * the type and the code the app checks are here for its callbacks.
 */
public class DatabaseError {

    public static final int NETWORK_ERROR = -24;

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
