/*
 * Holds the custom permission name required on both broadcast directions between the activity and
 * the socket service.
 */
package com.peldador;

public final class Manifest {
    public static final class permission {
        public static final String ALLOW="com.peldador.permission.ALLOW";
    }
}
