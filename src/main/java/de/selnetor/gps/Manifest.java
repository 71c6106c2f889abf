package de.selnetor.gps;

/**
 * Permission names declared by this app.
 */
public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "de.selnetor.gps.permission.C2D_MESSAGE";
    }
}
