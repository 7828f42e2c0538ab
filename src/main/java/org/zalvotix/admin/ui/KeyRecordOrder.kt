package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ownFingerprints
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyRecord

/**
 * Orders keys by the band [KeyBank.classify] puts them in, judged
 * against the servers, the enrolled settings and this device's own
 * fingerprints.
 */
internal class KeyRecordOrder(
    private val c: Controller,
) : Comparator<KeyRecord> {
    /**
     * Sorts by the declaration order of classify's result; keys in the same band compare equal, so
     * a stable sort keeps their input order.
     */
    override fun compare(a: KeyRecord, b: KeyRecord): Int = rank(a).compareTo(rank(b))

    private fun rank(k: KeyRecord): Int =
        KeyBank.classify(
            k,
            c.servers.toList(),
            c.settings.enrolled,
            c.ownFingerprints(),
        ).ordinal
}
