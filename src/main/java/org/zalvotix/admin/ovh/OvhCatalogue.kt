package org.zalvotix.admin.ovh

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Platform

/* ======================================================================
 * The catalogue — OVH's public VPS price list, read once a day.
 *
 * Every plan, every region, every required option, every price — one
 * unauthenticated GET per subsidiary, answered from a cache the rest of
 * the day.
 * ====================================================================== */

object OvhCatalogue {
    /** One day: how long a cached catalogue is believed. */
    const val DAY_MS: Long = 24L * 60 * 60 * 1000

    /** The subsidiaries the UI offers. A price means nothing until you know
     *  whose VAT is on it, and that depends on the subsidiary. */
    val subsidiaries = listOf("GB", "IE", "FR", "DE", "ES", "IT", "NL", "PL", "PT")

    private val places: Map<String, Place> = mapOf(
        "UK"               to Place("UK", "London", "United Kingdom"),
        "DE"               to Place("DE", "Frankfurt", "Germany"),
        "GRA"              to Place("GRA", "Gravelines", "France"),
        "SBG"              to Place("SBG", "Strasbourg", "France"),
        "EU-WEST-RBX"      to Place("EU-WEST-RBX", "Roubaix", "France"),
        "EU-SOUTH-MIL"     to Place("EU-SOUTH-MIL", "Milan", "Italy"),
        "WAW"              to Place("WAW", "Warsaw", "Poland"),
        "BHS"              to Place("BHS", "Beauharnois", "Canada"),
        "SGP"              to Place("SGP", "Singapore", "Singapore"),
        "SYD"              to Place("SYD", "Sydney", "Australia"),
        "YNM"              to Place("YNM", "Mumbai", "India"),
        "EU-WEST-LZ-AMS"    to Place("EU-WEST-LZ-AMS", "Amsterdam", "Netherlands"),
        "EU-WEST-LZ-BRU"    to Place("EU-WEST-LZ-BRU", "Brussels", "Belgium"),
        "EU-WEST-LZ-MRS"    to Place("EU-WEST-LZ-MRS", "Marseille", "France"),
        "EU-WEST-LZ-VIE"    to Place("EU-WEST-LZ-VIE", "Vienna", "Austria"),
        "EU-WEST-LZ-ZRH"    to Place("EU-WEST-LZ-ZRH", "Zurich", "Switzerland"),
        "EU-CENTRAL-LZ-PRG" to Place("EU-CENTRAL-LZ-PRG", "Prague", "Czechia"),
        "EU-SOUTH-LZ-MAD"   to Place("EU-SOUTH-LZ-MAD", "Madrid", "Spain"),
    )

    /** Unknown codes render as themselves — a catalogue arriving with a region
     *  we have never heard of is news, not a crash. */
    fun place(code: String): Place = places[code] ?: Place(code, code, "")

    /** The subsidiary to price in by default: the tenant's own country, if OVH
     *  sells there, else GB. */
    fun subsidiaryFor(locale: String): String {
        // "en_IE" / "en_IE.UTF-8" → "IE". A bare "en" tells us the language and
        // nothing about where you are paid, so it lands on GB.
        val country = locale.substringAfter('_', "")
            .substringBefore('.').substringBefore('@').uppercase()
        // Only countries listed here get their own subsidiary. AT, CH and LU are priced through
        // DE, and BE through FR.
        return when (country) {
            "FR", "DE", "GB", "IE", "IT", "ES", "PT", "NL", "PL" -> country
            "AT", "CH", "LU" -> "DE"
            "BE" -> "FR"
            else -> "GB"
        }
    }

    fun url(subsidiary: String) =
        "https://eu.api.ovh.com/1.0/order/catalog/public/vps?ovhSubsidiary=$subsidiary"

    // ------------------------------------------------------------------
    // Prices. Every number in the OVH catalogue is in 1e-8 units of the
    // currency: 503520000 is €5.0352. Two fractional digits, six to spare.
    // ------------------------------------------------------------------
    private fun micro(v: JsonElement?) = v.num()?.let { it / 100_000_000.0 }

    /** The monthly entry from a pricings array, with its tax. `null` if there
     *  is none — which for a plan means it is not orderable at all: no "every
     *  month" price, no monthly bill. */
    private fun monthly(pricings: JsonArray?, mode: String = "default"): Pair<Double, Double>? =
        pricings.orEmpty().mapNotNull { it.obj() }.firstOrNull {
            // A usable entry must renew, be in the requested mode and bill every single month. A
            // missing mode counts as "default", and a missing interval counts as 1.
            it["capacities"].arr().orEmpty().any { c -> c.text() == "renew" } &&
                (it.str("mode") ?: "default") == mode &&
                (it.int("interval") ?: 1) == 1
        }?.let { p -> micro(p["price"])?.let { price -> price to (micro(p["tax"]) ?: 0.0) } }

    /** Parse a catalogue. Pure: JSON in, catalogue out. */
    fun parse(json: String, subsidiary: String, now: Long = 0L): Catalogue {
        // Malformed JSON throws from `parseToJsonElement`, and a non-object root throws here, so
        // nothing gets cached.
        val root = Json.parseToJsonElement(json).obj() ?: error("The catalogue was not what was expected")
        val locale = root["locale"].obj()
        val currency = locale?.str("currencyCode") ?: "EUR"
        // A missing tax rate becomes 0.0, so prices are then treated as carrying no VAT.
        val vat = locale?.get("taxRate").num() ?: 0.0

        // On duplicate names the last product wins, and a product with no name is keyed by "".
        val products = root["products"].arr().orEmpty().mapNotNull { it.obj() }
            .associateBy { it.str("name").orEmpty() }
        // Same rule as products: the last duplicate `planCode` wins.
        val addons = root["addons"].arr().orEmpty().mapNotNull { it.obj() }
            .associateBy { it.str("planCode").orEmpty() }

        val all = root["plans"].arr().orEmpty().mapNotNull { it.obj() }

        // Plans tagged `order-funnel:show` are the ones OVH's own order funnel
        // shows, and they are believed. Where no plan has such a tag, fall back
        // to the plan-code pattern `vps-YYYY-modelN(.LZ)`.
        val shown = all.filter { "order-funnel:show" in it.tags() }
            .ifEmpty { all.filter { p -> """^vps-\d{4}-model\d+(\.LZ)?$""".toRegex().matches(p.str("planCode").orEmpty()) } }

        val out = shown.mapNotNull { p ->
            val code = p.str("planCode") ?: return@mapNotNull null
            val product = products[p.str("product").orEmpty()]
            val tech = product?.get("blobs")?.obj()?.get("technical")?.obj()

            // Plans without a core count or memory size are dropped rather than shown with zeros.
            val cpu = tech?.get("cpu")?.obj()?.int("cores") ?: return@mapNotNull null
            val ram = tech?.get("memory")?.obj()?.int("size") ?: return@mapNotNull null
            // The total capacity of every listed disk.
            val disk = tech?.get("storage")?.obj()?.get("disks").arr().orEmpty()
                .sumOf { it.obj()?.int("capacity") ?: 0 }

            // No monthly price means no monthly bill, and no plan on this page.
            val (base) = monthly(p["pricings"].arr()) ?: return@mapNotNull null

            // The required options we auto-add are the cheapest member of each
            // mandatory family, never a Windows one.
            val required = p["addonFamilies"].arr().orEmpty().mapNotNull { it.obj() }
                .filter { it["mandatory"].flag() == true }
                .mapNotNull { f ->
                    f["addons"].arr().orEmpty().mapNotNull { it.text() }
                        .filterNot { it.lowercase().contains("windows") }
                        .mapNotNull { code ->
                            val a = addons[code] ?: return@mapNotNull null
                            // Options with no monthly price are skipped. If a mandatory family has
                            // nothing orderable left, `minByOrNull` gives null and the family is
                            // dropped, so the plan is still listed without that option.
                            monthly(a["pricings"].arr())
                                ?.let { (price) ->
                                    PlanOption(code,
                                        family = f.str("name").orEmpty(),
                                        name = (a.str("invoiceName") ?: code).removePrefix("Option ")
                                            .substringBefore(" - ").trim(),
                                        monthly = price)
                                }
                        }.minByOrNull { it.monthly }
                }

            val cfg = p["configurations"].arr().orEmpty().mapNotNull { it.obj() }
            // Without a `vps_datacenter` configuration the plan has no places.
            val dcs = cfg.firstOrNull { it.str("name") == "vps_datacenter" }
                ?.get("values").arr().orEmpty().mapNotNull { it.text() }
            // `hasDebian13` is true only on an exact "Debian 13" value.
            val os = cfg.firstOrNull { it.str("name") == "vps_os" }
                ?.get("values").arr().orEmpty().mapNotNull { it.text() }

            // The tax from `monthly` is discarded, so both prices are net. Example: a base of
            // 5.0352 plus a 1.00 option gives `monthly` 6.0352 and `baseMonthly` 5.0352. Unknown
            // regions have an empty country, so they sort first.
            Plan(
                provider = "ovh", code = code,
                name = (p.str("invoiceName") ?: code).trim(),
                cpu = cpu, ramGb = ram, diskGb = disk,
                baseMonthly = base, monthly = base + required.sumOf { it.monthly },
                currency = currency, vatPct = vat,
                places = dcs.map { place(it) }.sortedWith(compareBy({ it.country }, { it.city })),
                required = required,
                hasDebian13 = os.contains("Debian 13"))
        }.sortedBy { it.monthly }

        // With the default `now` of 0, the result is already older than a day by `load`'s test.
        return Catalogue(subsidiary, currency, vat, out, fetchedAt = now)
    }

    /** Today's catalogue: the cache if it is a day old or less, otherwise a
     *  fresh fetch. `force` is the reload button. */
    fun load(p: Platform, subsidiary: String, force: Boolean = false): Catalogue {
        // Each subsidiary has its own cache file, so switching subsidiary never returns another
        // one's prices or VAT.
        val name = "ovh-catalogue-$subsidiary.json"
        // A cached copy is used only if its age is between zero and one day. A negative age, from
        // a clock set back, counts as stale, and a cache that no longer decodes falls through to a
        // fresh fetch.
        if (!force) p.cache.read(name)
            ?.let { runCatching { appJson.decodeFromString(Catalogue.serializer(), it) }.getOrNull() }
            ?.let { if (p.now() - it.fetchedAt in 0..DAY_MS) return it }

        // The catalogue is a large body, so it goes through the large fetch.
        val r = p.http.getLarge(url(subsidiary))
        // Throwing here happens before the write, so the previous cache file stays readable
        // through `stale`.
        if (r.code != 200) throw Ovh.Failure(r.code, "OVH's price list answered ${r.code}")
        val cat = parse(r.body, subsidiary, now = p.now())
        // Cached only once it has parsed.
        p.cache.write(name, appJson.encodeToString(Catalogue.serializer(), cat))
        return cat
    }

    /** The cache as it is, however old. */
    fun stale(p: Platform, subsidiary: String): Catalogue? =
        p.cache.read("ovh-catalogue-$subsidiary.json")
            ?.let { runCatching { appJson.decodeFromString(Catalogue.serializer(), it) }.getOrNull() }

    /** Tags are on the blobs, not on the plan. */
    private fun JsonObject.tags() =
        listOf(this["blobs"]).mapNotNull { it?.obj()?.get("tags") }.flatMap { it.arr().orEmpty() }
            .mapNotNull { it.text() }
}
