package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType

/**
 * A server as described by its provider. [place] is the datacenter/location;
 * [expires] null means no fixed term; [autoRenew] null means the provider does
 * not say.
 *
 * [kind] tells a VPS from a dedicated server. [hardware] is the actual spec
 * (cores, RAM, disks) read from the provider; null when the provider did not
 * return it.
 */
class RemoteServer(
    val provider: ProviderType,
    val id: String,
    val name: String,
    val ip: String?,
    val plan: String,        // plan code as the provider reports it
    val specs: String,       // free text: "8 vCPU · 16 GB RAM · 160 GB disk"
    val place: String?,      // datacenter / location, wherever it is known
    val state: String,       // running / stopped / migrating / creating / …
    val expires: String?,    // free text, the provider's own words
    val autoRenew: Boolean?, // null = not stated
    val inRescue: Boolean = false,
    val price: Double? = null,   // per month, in [currency]
    val currency: String? = null,
    val priceMonths: Int? = null,
    val kind: ServerKind = ServerKind.VPS,
    val hardware: ServerHardware? = null,
) {

    /**
     * The largest disk the provider recorded, in GB. Read from [hardware] where
     * the provider returned it, and parsed out of the free-text [specs]
     * otherwise. Null when there is nothing to measure.
     */
    fun diskGb(): Long? {
        // Groups with count 0 or no known size are skipped; the single largest group size wins,
        // not a total. If nothing is left, parsing falls through to specs.
        hardware?.disks
            ?.filter { it.count > 0 && it.sizeGb != null }
            ?.maxOfOrNull { it.sizeGb!! }
            ?.let { return it }
        // A disk word must follow the unit, so "16 GB RAM" is not taken; "160 GB disk" gives 160.
        // First match wins.
        val m = Regex("""(\d+(?:\.\d+)?)\s*(GB|TB)\s*(?:disk|SSD|NVMe|SATA|HDD)""", RegexOption.IGNORE_CASE)
            .find(specs) ?: return null
        val n = m.groupValues[1].toDouble()
        // TB counts as 1000 GB and GB fractions truncate: "1.92 TB SSD" gives 1920.
        return if (m.groupValues[2].equals("TB", true)) (n * 1000).toLong() else n.toLong()
    }

    /**
     * The size line assembled from [hardware], e.g. "12 cores · 64 GB · 2 × 480 GB".
     * Returns the provider's [specs] unchanged when there is no hardware or
     * nothing to say from it.
     */
    fun sizeLine(): String {
        val h = hardware ?: return specs
        val cores = h.cores?.let { "$it cores" }
        val ram = h.ramGb?.let { "$it GB" }
        val disks = h.disks
            .filter { it.count > 0 }
            .joinToString(" + ") { g ->
                val unit = g.sizeGb?.let {
                    // Only whole terabytes print as TB: 2000 gives "2 TB", 1920 stays "1920 GB".
                    if (it >= 1000 && it % 1000 == 0L) "${it / 1000} TB" else "$it GB"
                } ?: "?"
                "${g.count} × $unit"
            }
            .takeIf { it.isNotBlank() }
        // If cores, RAM and disks are all missing, specs is shown instead.
        return listOfNotNull(cores, ram, disks).joinToString(" · ").ifBlank { specs }
    }
}
