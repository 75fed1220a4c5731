/*
 * Supplies the debug-logging switch; parsing "true" makes it always on.
 */
package com.calmelin.communicator;

public final class DebugFlags {
    public static final boolean debug = Boolean.parseBoolean("true");
}
