package com.calmelin.remotecontrol.videoclient.hik;

/**
 * Values a new camera entry starts with; the user fills in the account, verify code, password
 * and serial printed on the camera.
 */
public class HikDefaults {
    public static final String DEFAULT_ACCOUNT = "";
    public static final String DEFAULT_VER_CODE = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final String DEFAULT_SN = "";
}
