package org.zalvotix.admin.app

import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretStore

/**
 * Remembers whether a secret is held, kept in the [SecretStore] and in memory,
 * and decides when it may be read again.
 */
class VaultFacts(
    private val store: SecretStore,
    private val now: () -> Long,
) {
    class Fact(val held: Boolean, val at: Long)

    private val cache = HashMap<String, Fact?>()
    private val tried = HashMap<String, Long>()

    private fun key(kind: SecretKind, id: String): String = "lp.vaultfact.${kind.name}.$id"

    /** The remembered answer, or null when unknown. Reads only the store. */
    @Synchronized fun get(kind: SecretKind, id: String): Fact? {
        val k = key(kind, id)
        // Key presence is tested, so a cached null also stops further store reads.
        if (k in cache) return cache[k]
        val parts = runCatching { store.get(k) }.getOrNull()?.split(':')
        // Anything but two colon-separated parts with a numeric time reads as unknown.
        val f = parts?.takeIf { it.size == 2 }?.let { (holds, at) ->
            Fact(holds == "held", at.toLongOrNull() ?: return@let null)
        }
        val out = f?.takeIf { it.held } // only held facts are taken from the store
        cache[k] = out
        return out
    }

    /** Forgets remembered negatives and all read attempts. */
    @Synchronized fun vaultReadyChanged() {
        // Keys stay in the map as null, so get still skips the store.
        cache.keys.toList().forEach { if (cache[it]?.held == false) cache[it] = null }
        tried.clear()
    }

    /** Records an answer; an unchanged answer is written at most once per ten minutes. */
    @Synchronized fun record(kind: SecretKind, id: String, held: Boolean) {
        val k = key(kind, id)
        val old = get(kind, id)
        val t = now()
        // E.g. the same answer nine minutes later is not rewritten; a changed answer always is.
        if (old != null && old.held == held && t - old.at < 10 * 60_000L) return
        cache[k] = Fact(held, t)
        // A failed store write is ignored; the in-memory answer still holds.
        runCatching { store.put(k, "${if (held) "held" else "none"}:$t") }
    }

    /** Whether a read is due now; marks the attempt when it is. */
    @Synchronized fun shouldRead(
        kind: SecretKind,
        id: String,
        soon: Boolean = false,
    ): Boolean {
        val k = key(kind, id)
        val f = get(kind, id)
        val t = now()
        val last = tried[k]
        val due = if (f == null) {
            // Unknown: retry after ten seconds when soon, else after five minutes.
            last == null || t - last >= if (soon) 10_000L else 300_000L
        } else (t - f.at >= 60 * 60_000L) && (last == null || t - last >= 60 * 60_000L)
        if (due) tried[k] = t
        return due
    }

    /**
     * Lets the next read happen again without erasing a cached answer.
     */
    @Synchronized fun askAgain() {
        tried.clear()
    }

    companion object {
        const val HOUR_MS = 60 * 60_000L
    }
}
