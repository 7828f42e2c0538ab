package org.zalvotix.admin.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Re-run the checks on the configured interval until the loop is cancelled.
 */
internal suspend fun Controller.startPollingLoop() {
    // Refresh once before the first wait.
    seq("refresh", refreshStep(this))
    while (true) {
        // The interval is clamped to 10..3600 seconds, so a setting of 5 still waits ten
        // one-second slices before refreshing.
        var elapsed = 0L
        // Sleep in one-second slices so a wake request lands within a second
        // instead of at the end of a multi-minute interval.
        while (elapsed < settings.statusInterval.coerceIn(10, 3600) * 1000L && !wakeChecks) {
            delay(1000L)
            elapsed += 1000L
            // These steps run every second, not once per interval.
            seq("providers", providersStep(this))
            seq("costs", { costs.tick() })
            if (!vaultPaused()) seq("patrol", { patrol.tick() })
            // Auto setup and password rotation are held while the vault is paused.
            if (!vaultPaused()) {
                seq("auto setup", { autoSetup.tick() })
                seq("passwords", { pair.passwordTick() })
            }
            seq("member vault", { memberVault.tick() })
            seq("notices", { notices.expireIfDue() })
            seq("networks", { networks.tick() })
            seq("removal", removalStep(this))
            seq("librevault", librevaultStep(this))
            seq("first run", firstRunStep(this))
        }
        // Cleared before the refresh, so a wake request arriving during it cuts the next wait
        // short.
        wakeChecks = false
        seq("refresh", refreshStep(this))
    }
}

// One check going off the rails must not take the whole loop down with it.
// Cancellation is rethrown so the loop itself can still be cancelled.
private suspend fun Controller.seq(what: String, step: suspend () -> Unit) {
    try {
        step()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        p.log("check loop: $what failed, carrying on: ${e.javaClass.simpleName}: ${e.message?.take(160)}")
    }
}

// The steps the loop runs by name, each as the work the loop's seq calls.

/** A quiet refresh of every server; nothing while status checks are off. */
private fun refreshStep(c: Controller): suspend () -> Unit = { c.sweepOnce() }

private fun providersStep(c: Controller): suspend () -> Unit = { c.providers.tick() }

private fun removalStep(c: Controller): suspend () -> Unit = { c.removal.tick() }

private fun librevaultStep(c: Controller): suspend () -> Unit = { c.vaultTick() }

private fun firstRunStep(c: Controller): suspend () -> Unit = { c.firstRun.tickAnywhere() }
