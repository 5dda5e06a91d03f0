/*
 * Holds the app's custom permission names as constants, each prefixed with the app package name.
 */
package net.sylavel.klpga;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "net.sylavel.klpga.permission.C2D_MESSAGE";
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "net.sylavel.klpga.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
