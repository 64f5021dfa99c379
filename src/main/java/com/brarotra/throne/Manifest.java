/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.brarotra.throne;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.brarotra.throne.permission.C2D_MESSAGE";
    }
}
