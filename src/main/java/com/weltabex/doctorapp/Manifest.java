/*
 * Holds permission name strings as compile-time constants inside a nested permission class.
 */
package com.weltabex.doctorapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.rong.app.permission.C2D_MESSAGE";
        public static final String doctorapp = "getui.permission.GetuiService.com.weltabex.doctorapp";
    }
}
