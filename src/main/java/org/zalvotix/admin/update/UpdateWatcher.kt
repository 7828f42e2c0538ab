package org.zalvotix.admin.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.CoroutineContext

/**
 * One per appliance (spec). Owns that appliance's view of "has an update for it":
 *   - poll the version file and the latest release, every 12 hours, to see if a newer build exists
 *   - know whether the poll is overdue (the app returns from the background)
 *   - install it when the operator taps Update, streaming progress + any install error
 *   - store + reconcile the per-appliance hidden / notified markers
 *
 * Everything device- or OS-specific is behind [UpdateHost]; everything observable is Compose
 * state.
 */
class UpdateWatcher(
    val spec: UpdateSpec,
    private val host: UpdateHost,
    private val io: CoroutineContext,
    private val enabled: () -> Boolean = { true },
) {
    // SupervisorJob keeps one failed install from cancelling this scope, so later taps can still
    // launch work.
    private val work = CoroutineScope(SupervisorJob() + io)

    /** A pending install, or null. Newer than what's installed and not hidden. */
    var offer: UpdateOffer? by mutableStateOf(null)
        private set
    /** An update is being installed. */
    var working by mutableStateOf(false)
        private set
    /** 0..1 progress of a running update. */
    var progress by mutableStateOf(0f)
        private set
    /** A general user-facing error from a tap, or null. */
    var error: String? by mutableStateOf(null)
        private set
    /** True when [UpdateHost.ready] reports the newest update as ready to install. */
    var ready: Boolean by mutableStateOf(false)
        private set

    private fun latest(): UpdateOffer? =
        UpdateOffer.fromStored(host.store.get(K_LATEST), spec)

    /** Recompute [offer]/[ready] from storage. */
    fun refreshOffer() {
        val l = latest()
        offer = l?.takeIf { SelfVersion.isNewer(it.version, spec.installed) && it.version != host.store.get(K_HIDDEN) }
        // Not ready while an install is running; a failing readiness check counts as not ready.
        ready = !working && newest?.let { runCatching { host.ready(spec, it) }.getOrDefault(false) } == true
    }

    /**
     * The stored offer if it is newer than what's installed, hidden or not. `hidden` is
     * version-scoped, so dismissing one version does not hide a later one.
     */
    val newest: UpdateOffer?
        get() = latest()?.takeIf { SelfVersion.isNewer(it.version, spec.installed) }

    /** The newest offer is the one the operator hid, so the banner stays quiet. */
    val hidden: Boolean get() = newest?.let { it.version == host.store.get(K_HIDDEN) } ?: false

    /** epoch ms of the last successful check, or 0 if never. */
    val lastCheck: Long get() = host.store.get(K_LAST)?.toLongOrNull() ?: 0L

    /**
     * One poll: read the version file and the latest release, store the newer of the two and
     * reconcile the notification. Returns true if either gave an offer. Honours the global
     * [enabled] gate unless a manual [force]d check is running.
     */
    fun checkNow(force: Boolean = false): Boolean {
        if (!force && !enabled()) return false
        val site = host.fetch(spec.versionUrl)?.let { UpdateOffer.parse(it, spec) }
        val forge = spec.latestReleaseUrl?.let { u ->
            host.fetch(u)?.let { r ->
                val tag = try {
                    // A malformed body yields null and the release is ignored. A tag such as
                    // "v1.4.0" becomes "1.4.0" to match the version file's form.
                    Json.parseToJsonElement(r).jsonObject["tag_name"]?.jsonPrimitive?.content?.removePrefix("v")
                } catch (e: Exception) {
                    null
                }
                // Only take the release when it is newer than what the version file offers.
                if (tag != null && (site == null || SelfVersion.isNewer(tag, site.version)))
                    UpdateOffer.fromRelease(r, { host.fetch(it) }, spec)
                else null
            }
        }
        // An incomparable pair (compare gives null) counts as equal. With neither source yielding
        // an offer, this returns before K_LAST is written, so a failed poll stays due.
        val o = listOfNotNull(site, forge)
            .maxWithOrNull { a, b -> SelfVersion.compare(a.version, b.version) ?: 0 } ?: return false
        host.store.put(K_LATEST, o.toJson())
        host.store.put(K_LAST, host.now().toString())
        refreshOffer()
        val shown = offer
        // refreshOffer runs first so a hidden version is never notified. The marker is stored only
        // when notifyReady succeeds, so a failed notification is retried on the next poll.
        if (shown != null && host.store.get(K_NOTIFIED) != shown.version && host.notifyReady(spec, shown.version))
            host.store.put(K_NOTIFIED, shown.version)
        return true
    }

    /** Is a poll due, given the time since the last one. */
    fun due(gapMs: Long): Boolean {
        val last = host.store.get(K_LAST)?.toLongOrNull() ?: return true
        val elapsed = host.now() - last
        // Example: with a 900,000 ms gap, a check made 600,000 ms ago is not due, and one made
        // 900,000 ms ago is.
        return elapsed < 0 /* clock jump backwards */ || elapsed >= gapMs
    }

    /**
     * Start this watcher's poll loop: every [EVERY_MS], refresh the offer and poll if overdue.
     * Resume is handled separately by [resumed]. A second call is a no-op.
     */
    private var started = false
    fun start(scope: CoroutineScope) {
        if (started) return
        started = true
        scope.launch {
            while (true) {
                withContext(io) {
                    refreshOffer()       // always (cheap, local) - offer/ready must be current
                    // After the 12-hour delay this is due unless a resume or manual check ran
                    // within the last 15 minutes.
                    if (due(RESUME_GAP_MS)) checkNow()    // network poll only if overdue
                }
                delay(EVERY_MS)
            }
        }
    }

    /**
     * Resume trigger: refresh the local offer state, and re-poll only if the cadence is overdue.
     * Gated on the last check (not a flat interval), so a quick background->foreground or a
     * double fire does not poll again.
     */
    fun resumed(scope: CoroutineScope) {
        refreshOffer()
        if (!due(RESUME_GAP_MS)) return
        scope.launch { withContext(io) { checkNow() } }
    }

    /** Hide the offered update for this appliance (version-scoped). */
    fun hide() {
        val o = offer ?: return
        host.store.put(K_HIDDEN, o.version)
        refreshOffer()
    }

    /**
     * Install [what] (or the current offer) via [UpdateHost.install], streaming [progress].
     * Errors surface via [error].
     */
    fun update(scope: CoroutineScope? = null, what: UpdateOffer? = null) {
        val o = what ?: offer ?: return
        if (working) return
        working = true
        error = null
        // A ready update is already fetched, so progress starts full.
        progress = if (ready) 1f else 0f
        work.launch {
            val result = try {
                host.install(spec, o) { p -> progress = p }
            } catch (e: Exception) {
                // Any exception maps to the generic message. A null result means success.
                GENERIC_ERROR
            }
            // Readiness is re-read only after a successful install, and a throwing check counts as
            // not ready.
            ready = result == null && runCatching { host.ready(spec, o) }.getOrDefault(false)
            error = result
            // Cleared last, so error and ready are already set when the button re-enables.
            working = false
        }
    }

    companion object {
        /** The user-facing message for any failed tap; the raw error is never shown. */
        const val GENERIC_ERROR = "The update did not work. Please try again."

        /** Poll cadence. */
        const val EVERY_MS = 12L * 60 * 60 * 1000   // 12 hours
        /** Skip a poll I just did this recently (debounces double-fires + quick bg/fg). */
        const val RESUME_GAP_MS = 15L * 60 * 1000
        private const val K_LATEST = "latest"
        private const val K_LAST = "last_check"
        private const val K_HIDDEN = "hidden"
        private const val K_NOTIFIED = "notified"
    }

    // This init block sits after every property so the state delegates and `started` exist before
    // refreshOffer writes to them.
    init {
        refreshOffer()
        // Drop any leftover update file when nothing newer than the installed version is announced.
        if (newest == null) runCatching { host.discard(spec) }
    }
}
