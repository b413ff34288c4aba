package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseException: thrown on a late setPersistenceEnabled and when a
 * stored value does not fit the class asked for.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
