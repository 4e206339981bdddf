/*
 * Holds the app's custom permission names as string constants, each prefixed with the package
 * name.
 */
package pt.aldalor.thesam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pt.aldalor.thesam.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="pt.aldalor.thesam.permission.MAPS_RECEIVE";
    }
}
