package org.zalvotix.admin.api

/** A fact about one server, and one command that fetches it. */
class ExtProbe(
    val id: String,
    val command: String,
    /** The most the command may run for. */
    val timeoutSec: Int = 10,
    val appliesTo: (EditionServer) -> Boolean = { true },
    /** An optional command checked before the probe itself. */
    val precheck: String? = null,
    /** Seconds a precheck answer is kept. */
    val precheckTtlSec: Int = 600,
    val parse: (String) -> ProbeReading,
) {
    init {
        checkId("probe", id)
        require(command.isNotBlank() && !command.contains('\u0000')) {
            "probe '$id' needs a command"
        }
        // Null means no precheck; a blank string is rejected rather than read as none.
        require(precheck == null || (precheck.isNotBlank() && !precheck.contains('\u0000'))) {
            "probe '$id' has an empty precheck"
        }
    }

    /** The precheck's own limit: the probe's timeout, kept within 1 to 10 seconds. */
    val precheckLimitSec: Int get() = timeoutSec.coerceIn(1, 10)

    /** The precheck ttl, kept within 10 seconds and one day. */
    val precheckKeepSec: Int get() = precheckTtlSec.coerceIn(10, 86400)

    // Probe limit is 1 to 60 seconds, the precheck only up to 10: timeoutSec 30 gives 30 and 10.
    val limitSec: Int get() = timeoutSec.coerceIn(1, 60)
}
