/*
 * Holds the debug flag that HttpsRequest and UdpSocket copy to decide whether to write logcat
 * messages.
 */
package com.calmelin.net;

public final class Config {
    public static final boolean debug = Boolean.parseBoolean("true");
}
