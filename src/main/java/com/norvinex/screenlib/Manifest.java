/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package com.norvinex.screenlib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvinex.norvinex.permission.C2D_MESSAGE";
    }
}
