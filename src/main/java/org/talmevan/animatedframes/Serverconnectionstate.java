/*
 * Flags for what the current server has shown it supports, set by the network handlers and read by
 * commands and tests. A plugin check runs from markCheckingPlugin until
 * markPluginHandshakeComplete or markTimeout ends it, and isTimedOut can only be true while a
 * check is pending. The fields are volatile so that a change made on one thread is seen on others.
 */
package org.talmevan.animatedframes;

/**
 * What the current server has, as seen by the client. Cleared on join and leave.
 */
public class Serverconnectionstate {

    private static volatile boolean modServerDetected = false;
    private static volatile boolean pluginDetected = false;
    private static volatile boolean checkingPlugin = false;
    /**
     * reset leaves this value alone; it is read only together with checkingPlugin.
     */
    private static volatile long checkStartMs = 0;

    public static void reset() {
        modServerDetected = false;
        pluginDetected = false;
        checkingPlugin = false;
        Animatedframes.LOGGER.debug("[ServerState] Reset");
    }

    public static void markModServerDetected() {
        modServerDetected = true;
        Animatedframes.LOGGER.debug("[ServerState] Mod server detected");
    }

    public static void markPluginDetected() {
        pluginDetected = true;
        Animatedframes.LOGGER.debug("[ServerState] Plugin detected");
    }

    /** A PING just went out; the check is pending from now. */
    public static void markCheckingPlugin() {
        checkStartMs = System.currentTimeMillis();
        checkingPlugin = true;
        Animatedframes.LOGGER.debug("[ServerState] Checking plugin");
    }

    public static boolean isTimedOut(long ms) {
        // Example: a check started at 1000 ms and tested at 6500 ms with ms 5000 gives 5500 >
        // 5000, so true. With ms -1 the result is true for any pending check.
        return checkingPlugin && System.currentTimeMillis() - checkStartMs > ms;
    }

    public static void markTimeout() {
        checkingPlugin = false;
        Animatedframes.LOGGER.warn("[ServerState] Plugin did not answer the PING");
    }

    public static void markPluginHandshakeComplete(long latencyMs) {
        checkingPlugin = false;
        pluginDetected = true;
        Animatedframes.LOGGER.info("[ServerState] Plugin handshake complete ({} ms)", latencyMs);
    }

    public static boolean isModServerDetected() {
        return modServerDetected;
    }

    public static boolean isPluginDetected() {
        return pluginDetected;
    }
}
