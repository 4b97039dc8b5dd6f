/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.lorralor.hemtw;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorralor.hemtw.permission.C2D_MESSAGE";
    }
}
