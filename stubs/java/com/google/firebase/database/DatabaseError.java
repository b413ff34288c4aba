package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError. The in-process server hands one out only for a path a
 * test has it refuse (FirebaseDatabase.REFUSE_ONCE); the type and the codes are here for the
 * app's callbacks.
 */
public class DatabaseError {

    public static final int PERMISSION_DENIED = -3;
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
