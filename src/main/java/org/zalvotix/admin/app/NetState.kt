/*
 * Models connection states as a sealed set, each with a fixed display label; Wrong, Found and
 * Blocked also carry a `what` text.
 */
package org.zalvotix.admin.app

sealed class NetState(val label: String) {
    object Off : NetState("Off")

    object Connecting : NetState("Connecting")

    /**
     * Its label reads "Connected", not "Done".
     */
    object Done : NetState("Connected")

    class Wrong(
        val what: String,
    ) : NetState("Not answering")

    class Found(
        val what: String,
    ) : NetState("Found")

    class Blocked(
        val what: String,
    ) : NetState("Can't start")

    object Reconnecting : NetState("Reconnecting")
}
