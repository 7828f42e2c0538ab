package org.zalvotix.admin.vpn

/**
 * Decides whether a calling package may be handed the tunnel, based on its UID, its signing
 * certificates, the allowed list and the stock app's pinned certificate. Also keeps the
 * allowed list up to date.
 */
object EditionAccess {

    sealed interface Verdict {
        object Stock : Verdict
        class Allowed(val app: AllowedApp) : Verdict

        /** A recognised edition that is not on the allowed list yet; carries the edition's ask flag. */
        class Unknown(val who: Candidate, val ask: Boolean) : Verdict
        object Refused : Verdict
    }

    /** Decides whether [callingPackage], running as [uid], may use the tunnel. */
    fun phone(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        allowed: List<AllowedApp>,
        info: EditionInfo?,
        stockPkg: String,
        stockCert: String,
        labelOf: (String) -> String? = { null },
    ): Verdict {
        if (callingPackage.isNullOrBlank()) return Verdict.Refused
        // The UID must belong to the calling package alone.
        val owners = facts.packagesForUid(uid)
        // A UID shared by several packages is refused.
        if (owners.size != 1 || owners[0] != callingPackage) return Verdict.Refused
        // Certificates are lower-cased here, and each fingerprint below is too, so matching
        // ignores case.
        val certs = facts.certsOf(callingPackage).map { it.lowercase() }
        // Besides refusing unsigned callers, this keeps certs.sorted().first() below from failing
        // on an empty list.
        if (certs.isEmpty()) return Verdict.Refused

        // The stock app is admitted only by its pinned certificate.
        if (callingPackage == stockPkg) {
            // A blank stock certificate admits nobody.
            return if (stockCert.isNotBlank() && stockCert.lowercase() in certs) Verdict.Stock
                else Verdict.Refused
        }

        allowed.find { it.key == callingPackage }?.let {
            // A listed package whose certificate no longer matches is refused outright and never
            // re-offered for consent.
            return if (it.fingerprint.lowercase() in certs) Verdict.Allowed(it) else Verdict.Refused
        }

        // The edition named by [info], outside our own namespace, is offered for consent
        // instead of being refused outright.
        if (info != null && info.packageId == callingPackage && !callingPackage.startsWith("org.zalvotix.")) {
            // Falls back to the package name when the label is blank, and keeps at most 60
            // characters.
            val label = (labelOf(callingPackage) ?: info.name).trim().ifBlank { callingPackage }.take(60)
            // Sorting picks the same certificate every time when a package has several.
            return Verdict.Unknown(
                Candidate(callingPackage, certs.sorted().first(), label, callingPackage),
                info.ask
            )
        }
        return Verdict.Refused
    }

    /** Adds [c] to [list], replacing any entry with the same key. */
    fun allow(list: List<AllowedApp>, c: Candidate, now: Long): List<AllowedApp> =
        list.filterNot { it.key == c.key } + AllowedApp(c.key, c.fingerprint, c.name, now)

    fun remove(list: List<AllowedApp>, key: String): List<AllowedApp> =
        list.filterNot { it.key == key }

    /** The first 20 characters of [f], upper-cased and grouped in fours. */
    fun shortFingerprint(f: String): String =
        f.uppercase().take(20).chunked(4).joinToString(" ") + (if (f.length > 20) " ..." else "")
}
