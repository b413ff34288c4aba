/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.evraro.caseopener3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evraro.caseopener.ultra.permission.C2D_MESSAGE";
    }
}
