package com.calmelin.communicator;

/**
 * Build settings of the communication layer: the debug log switch and the key pair the camera
 * cloud client signs in with (empty until a build sets them).
 */
public final class AppCredentials {
    public static final boolean debug = Boolean.parseBoolean("true");
    public static String appKey = "";
    public static String appSecret = "";
}
