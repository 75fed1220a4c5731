/*
 * Stands in for the security panel, lock and sensors behind the gateway stand-in.
 */
package standin.server;

class LockCommands {
    static void register(final StandinServer s) {
    }
}
