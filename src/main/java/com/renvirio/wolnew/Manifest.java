/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.renvirio.wolnew;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.renvirio.wolnew.permission.C2D_MESSAGE";
    }
}
