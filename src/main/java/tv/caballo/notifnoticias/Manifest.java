/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package tv.caballo.notifnoticias;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.qualeren.gcmimplementation.permission.C2D_MESSAGE";
    }
}
