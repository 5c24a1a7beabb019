/*
 * Keeps the C2D_MESSAGE permission name as a constant for use in code.
 */
package com.jalsazo.engagelibrary;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalsazo.engagelibrary.permission.C2D_MESSAGE";
    }
}
