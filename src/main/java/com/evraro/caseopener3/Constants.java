/*
 * Holds shared keys and values: analytics event and attribute names, the starting money, the
 * storage bucket location, and the name of the private directory where FileService keeps its
 * downloads.
 */
package com.evraro.caseopener3;

public class Constants {

    public static final String START_APP_TIMEOUT_EVENT = "START_APP_TIMEOUT_EVENT";
    public static final String START_APP_TIMEOUT_ATTR_USER = "START_APP_TIMEOUT_ATTR_USER";

    public static final String MARKET_FAIL_BUY_EVENT = "MARKET_FAIL_BUY_EVENT";
    public static final String MARKET_FAIL_BUY_ATTR_WEAPON = "MARKET_FAIL_BUY_ATTR_WEAPON";

    public static final String TRADE_UP_EXCEPTION_EVENT = "TRADE_UP_EXCEPTION_EVENT";
    public static final String TRADE_UP_EXCEPTION_ATTR_MESSAGE = "TRADE_UP_EXCEPTION_ATTR_MESSAGE";

    /***
     * Start money
     * */
    public static final float START_MONEY = 100F;

    /***
     * Constants for firebase
     * */
    public static final String FIREBASE_STORAGE_URL = "gs://firebase-bucket.example";

    /**
     * Passed to getDir, which opens, or creates if needed, an app-private directory with this
     * name.
     */
    public static final String INTERNAL_FILES_PATH = "files";

}
