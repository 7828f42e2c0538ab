package org.zalvotix.admin.upcloud

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * Turns UpCloud's raw menu (plans, zones, prices) into a Catalogue. UpCloud
 * prices are EUR only, so the currency is fixed.
 */
object UpCloudCatalogue {
    const val CURRENCY = "EUR"

    const val BILLING = "Billed by the hour, never more than the monthly price."

    const val BILLING_DETAIL =
        "No contract. A switched-off server still counts until it is deleted. A small helper server runs for about 15 minutes while the disk is encrypted; it costs a few cents."

    /** Country names by the prefix of a zone id, the part before the first '-'. */
    private val countries = mapOf(
        "fi" to "Finland",
        "de" to "Germany",
        "nl" to "Netherlands",
        "sg" to "Singapore",
        "uk" to "United Kingdom",
        "us" to "United States",
        "pl" to "Poland",
        "es" to "Spain",
        "se" to "Sweden",
        "au" to "Australia",
        "dk" to "Denmark",
        "fr" to "France",
        "no" to "Norway",
    )

    fun countryName(zoneId: String): String {
        var key = zoneId.substringBefore('-').lowercase()
        // An unknown prefix falls back to itself in capitals, so "xx-abc1" gives "XX".
        return countries[key] ?: zoneId.substringBefore('-').uppercase()
    }

    /** The zone's description without a trailing "#n"; the zone id when nothing is left. */
    fun cityOf(z: UpCloudZone): String {
        // "Helsinki #1" becomes "Helsinki".
        val name = z.description.replace(Regex("""\s*#\d+\s*$"""), "")
        return name.ifBlank { z.id }
    }

    /**
     * The code is kept as the key, with the city of the matching zone and the
     * country beside it.
     */
    fun placeOf(code: String, zones: List<UpCloudZone>): Place {
        val z = zones.find { it.id == code }
        // A code that matches no zone uses itself, in capitals, as the city.
        val city = if (z != null) cityOf(z) else code.uppercase()
        return Place(code, city, countryName(code))
    }

    /** UpCloud's own plan name is used as is. */
    fun planName(p: UpCloudPlan) = p.name

    /**
     * True when the plan needs more CPUs or more memory than the account's
     * limits. A limit that is not known hides nothing.
     */
    private fun isOverLimit(account: UpCloudAccount?, p: UpCloudPlan): Boolean {
        // A null account or a null limit never hides a plan.
        if (account?.coreLimit?.let { p.cores > it } == true) return true
        if (account?.memoryLimitMb?.let { p.memoryMb > it } == true) return true
        return false
    }

    fun catalogue(
        plans: List<UpCloudPlan>,
        zones: List<UpCloudZone>,
        prices: Map<String, Map<String, Double>>,
        now: Long = 0L,
        account: UpCloudAccount? = null,
    ): Catalogue {
        // Counts only plans over the account's limits, before any plan is dropped for lacking
        // prices.
        val hidden = plans.count { isOverLimit(account, it) }

        val out = plans
            .filter { !isOverLimit(account, it) }
            .mapNotNull { p ->
                val perZone = zones.mapNotNull { z ->
                    prices[z.id]?.get(p.name)?.let { z.id to it }
                }
                // A plan with no price in any listed zone is dropped. It is not counted as hidden.
                if (perZone.isEmpty()) null else {
                    // The cheapest zone's price fills both baseMonthly and monthly.
                    val cheapest = perZone.minOf { it.second }
                    // ramGb uses whole-number division, so 1536 MB gives 1.
                    Plan(
                        provider = "upcloud",
                        code = p.name,
                        name = planName(p),
                        cpu = p.cores,
                        ramGb = p.memoryMb / 1024,
                        diskGb = p.storageGb,
                        baseMonthly = cheapest,
                        monthly = cheapest,
                        currency = CURRENCY,
                        vatPct = 0.0,
                        places = perZone.map { (zoneId, _) -> placeOf(zoneId, zones) },
                        fromPrice = perZone.map { it.second }.distinct().size > 1,
                    )
                }
            }
        // Memory is shown in whole GB, so 3072 MB reads "3 GB". With both limits known it reads "4
        // CPU and 8 GB".
        val limits = listOfNotNull(
            account?.coreLimit?.let { "$it CPU" },
            account?.memoryLimitMb?.let { "${it / 1024} GB" },
        ).joinToString(" and ")
        // No note when nothing is hidden.
        val note = when {
            hidden <= 0 -> null
            hidden == 1 -> "1 bigger plan is hidden: over your account's limit of $limits."
            else -> "$hidden bigger plans are hidden: over your account's limit of $limits."
        }
        // Credit is in euros, and null when there is no account or no balance.
        return Catalogue("", CURRENCY, 0.0, out, now, credit = account?.creditEuros, hiddenNote = note)
    }

    /**
     * The smallest plan with at least 2 GB of memory, 1 CPU and 20 GB of
     * storage, by memory and then by CPUs; null when none fits.
     */
    fun helperPlan(plans: List<UpCloudPlan>): UpCloudPlan? =
        plans
            .filter { it.memoryMb >= 2048 && it.cores >= 1 && it.storageGb >= 20 }
            .minWithOrNull(compareBy({ it.memoryMb }, { it.cores }))
}
