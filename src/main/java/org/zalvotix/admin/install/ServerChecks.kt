package org.zalvotix.admin.install

/**
 * The checks that can be run on a server.
 */
object ServerChecks {
    /**
     * The order here is the order listFor returns. Detect runs for each check that applies, on
     * every call.
     */
    val all: List<InstallStep> = listOf(
        LpReadyStep,
        UnlockSavedStep,
        VpnSavedStep,
        KeyHygieneStep,
        DnsRecordsStep,
    )

    /**
     * The checks that apply to this server, each with what it found. A check
     * that does not apply is left out.
     */
    fun listFor(x: StepCtx): List<Pair<InstallStep, StepStatus>> =
        all.filter { it.applies(x) }.map { it to it.detect(x) }
}
