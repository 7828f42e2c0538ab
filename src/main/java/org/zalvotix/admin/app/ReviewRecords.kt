package org.zalvotix.admin.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

// Work out the site's records without changing anything.
internal suspend fun DomainsHub.reviewRecords(src: String?, d: String, hostId: String) {
    // A null src skips the source host and goes straight to public DNS.
    val source = src?.let {
        try {
            withContext(c.p.io) { reviewHostZone(it, d) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any read failure, including an unknown host id, counts as finding no source records.
            null
        }
    }
    // An empty source zone also falls through to public DNS.
    if (source != null && source.rrsets.isNotEmpty()) {
        // The source host has records: copy them across.
        moves[d] = DnsMoveState(
            domain = d, hostId = hostId, phase = MovePhase.REVIEW,
            message = "These records at ${nameOf(src!!)} will be copied to ${nameOf(hostId)}, " +
                "so mail and everything else keeps working.",
            records = source.rrsets, copyFrom = src)
        // Returning here keeps the public-DNS fallback from overwriting this state.
        return
    }
    // Nothing found at the source: fall back to what public DNS shows,
    // which may be incomplete.
    val seen = try {
        withContext(c.p.io) { reviewSeenRecords(d) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed lookup is shown as an error, not as no records found.
        null
    }
    moves[d] = DnsMoveState(
        domain = d, hostId = hostId, phase = MovePhase.REVIEW,
        message = if (seen == null)
            "Public DNS could not be read for $d, so its records are unknown. Do not continue until they can be checked."
        else if (seen.isEmpty())
            "No records were found for $d, so there is nothing to copy."
        else
            "These records are what public DNS shows for $d. It cannot show everything, so check that nothing you use is missing.",
        records = seen ?: emptyList(), copyFrom = "public")
}
