package org.zalvotix.admin.alphavps

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * Reads the AlphaVPS store pages, order forms and panel replies. There is no JSON
 * API for the catalogue, so everything here is parsed out of HTML or out of the
 * panel's own reply envelope.
 */
object AlphaVpsParse {

    // ---- plans (store pages) ----

    fun storePlans(html: String, group: String): List<StorePlan> {
        val clean = Html.withoutScripts(html)
        // Match the class token rather than the tag, and keep only cards that carry
        // a real pid.
        val cards = Html.tags(clean, "div", "li", "article", "a", "label").filter {
            // The class is split on single spaces to find the token.
            it.attrs["class"]?.split(' ')?.contains("av2-store-plan") == true &&
                !it.attrs["data-pid"].isNullOrBlank()
        }
        return cards.mapIndexedNotNull { i, tag ->
            val path = tag.attrs["data-url"].orEmpty().substringAfter("/store/", "").substringBefore('?').trim('/')
            val name = tag.attrs["data-name"].orEmpty().ifBlank { path.substringAfterLast('/').uppercase() }
            // A decimal comma is accepted ("4,99" gives 4.99). A card with no readable monthly
            // price is dropped.
            val monthly = tag.attrs["data-price-monthly"]?.replace(",", ".")?.toDoubleOrNull()
                ?: return@mapIndexedNotNull null
            if (path.isBlank()) return@mapIndexedNotNull null

            // The card's own text - everything up to the next card.
            val end = cards.getOrNull(i + 1)?.start ?: minOf(clean.length, tag.end + 2500)
            val body = Html.text(clean.substring(tag.end, end).take(2500)).take(400)

            StorePlan(
                group = group,
                path = path,
                pid = tag.attrs["data-pid"].orEmpty(),
                name = name,
                monthly = monthly,
                annually = tag.attrs["data-price-annually"]?.replace(",", ".")?.toDoubleOrNull(),
                currency = currencies[tag.attrs["data-currency"].orEmpty().trim()]
                    ?: currencies[tag.attrs["data-currency"].orEmpty().trim().uppercase()]
                    ?: "EUR",
                cpu = cpuOf(body),
                ramGb = ramGbOf(body),
                diskGb = diskGbOf(body),
                spec = body,
            )
        }.distinctBy { it.path }
    }

    fun ramGbOf(spec: String): Int {
        // "8GB RAM" or "8 GB RAM", with up to two words allowed between the size
        // and "RAM".
        val m = Regex("""(\d+(?:\.\d+)?)\s*(GB|MB|TB)\s+(?:[A-Za-z0-9]+\s+){0,2}?RAM""", RegexOption.IGNORE_CASE).find(spec)
            ?: return 0
        val n = m.groupValues[1].toDouble()
        // Truncated to whole GB: "1536 MB RAM" gives 1, "512 MB RAM" gives 0.
        return when (m.groupValues[2].uppercase()) {
            "MB" -> (n / 1024).toInt()
            "TB" -> (n * 1024).toInt()
            else -> n.toInt()
        }
    }
    fun diskGbOf(spec: String): Int {
        // "120GB NVMe SSD" / "20 TB RAID1 HDD". Anchored to a disk keyword so that the
        // RAM on the same card is not also counted as disk.
        val m = Regex("""(\d+(?:\.\d+)?)\s*(GB|TB)\s+(?:NVMe|SSD|HDD|SATA|Storage|Disk|RAID)""", RegexOption.IGNORE_CASE).find(spec)
            ?: return 0
        val n = m.groupValues[1].toDouble()
        // TB here multiplies by 1000: "2 TB HDD" gives 2000. The fraction is truncated.
        return (if (m.groupValues[2].equals("TB", true)) n * 1000 else n).toInt()
    }
    fun cpuOf(spec: String): Int {
        // Number close to the word: "2vCPU 2Cores", "4 vCPU (Intel Xeon)". Bounded so a
        // storage figure is not read as a core count.
        val m = Regex("""(?<![\w.])(\d+)(?:\s+(?:[A-Za-z]+\s+){0,4}?)?(?:vCPU|Cores?)\b""", RegexOption.IGNORE_CASE).find(spec)
        // With no match the plan counts as one core.
        return m?.groupValues?.get(1)?.toIntOrNull() ?: 1
    }

    private val currencies = mapOf("€" to "EUR", "EUR" to "EUR", "$" to "USD", "USD" to "USD", "£" to "GBP", "GBP" to "GBP")

    // ---- locations ----

    /**
     * Splits a label like "Sofia, BG (Out of stock)" into city and country, and marks
     * it unavailable when it says it is out of stock. The name is cut off at the first
     * status word or separator, because the status is often fused onto the name.
     */
    fun location(label: String): AvLocation {
        val clean = Html.unescape(label).replace(Regex("\\s+"), " ").trim()
        // split always returns at least one element, so [0] is safe. The dash separators need
        // spaces on both sides, so hyphenated city names stay whole. Example: "Sofia, BG (Out of
        // stock)" gives "Sofia, BG".
        val name = clean.split(Regex("""\s*(?:…|\.\.\.|\s[-–—]\s|\(|\bOut of stock\b|\bIn stock\b|\bTesting\b|\bStock\b|\bSold out\b|\bUnavailable\b)""", RegexOption.IGNORE_CASE))[0].trim().trimEnd(',')
        val city = name.substringBefore(',').trim()
        // `code` holds the country name where the code is known. "BG" becomes "Bulgaria", so the
        // location code is "Sofia, Bulgaria".
        val code = name.substringAfter(',', "").trim().let { countryNames[it.uppercase()] ?: it }
        // Availability is read from the whole label, including the status that was cut from the
        // name.
        val available = !Regex("""(?i)out of stock|sold out|unavailable|no stock""").containsMatchIn(clean)
        return AvLocation(code = if (code.isBlank()) city else "$city, $code", city = city, country = code, available = available, raw = clean)
    }

    private val countryNames = mapOf("US" to "United States", "UK" to "United Kingdom", "GB" to "United Kingdom",
        "DE" to "Germany", "BG" to "Bulgaria", "NL" to "Netherlands", "FR" to "France", "SG" to "Singapore", "CA" to "Canada")

    // ---- the order form (configoption radios) ----

    fun orderForm(html: String): OrderForm {
        val clean = Html.withoutScripts(html)
        val radios = Html.tags(clean, "input").filter {
            it.attrs["type"].equals("radio", true) &&
                it.attrs["name"].orEmpty().startsWith("configoption")
        }
        val labels = Html.tags(clean, "label")

        val options = radios.mapIndexed { i, r ->
            // Prefer the <label for=...> that points at this radio; otherwise the text
            // after it, up to the next radio or </label>.
            val byFor = r.attrs["id"]?.takeIf { it.isNotBlank() }?.let { id ->
                labels.firstOrNull { it.attrs["for"] == id }?.let { lab ->
                    val closed = clean.indexOf("</label>", lab.end)
                    // Without a closing </label>, at most 400 characters after the label are read.
                    Html.text(clean.substring(lab.end, if (closed > 0) closed else minOf(clean.length, lab.end + 400)))
                }
            }
            val end = radios.getOrNull(i + 1)?.start ?: minOf(clean.length, r.end + 400)
            val next = byFor?.takeIf { it.isNotBlank() }
                ?: Html.text(clean.substring(r.end, end).substringBefore("</label>").take(400))
            AvOption(name = r.attrs["name"].orEmpty(), value = r.attrs["value"].orEmpty(), label = next)
        }.filter { it.label.isNotBlank() }

        // Classify each radio set by its options, and take them for what they are.
        val groups = options.groupBy { it.name }

        val os = groups.values.firstOrNull { g ->
            // By number, not bare presence: an operating-system group is one where at
            // least half the options name a system.
            val isOs = g.count { Regex("""(?i)\b(Debian|Ubuntu|CentOS|AlmaLinux|Rocky|Windows|Fedora|Arch|Linux)\b""").containsMatchIn(it.label) }
            // Example: 3 of 5 labels naming a system gives 6 >= 5, so the group counts; 2 of 5
            // gives 4 < 5, so it does not.
            isOs * 2 >= g.size && g.any { Regex("""(?i)\b(Debian|Ubuntu|CentOS|AlmaLinux|Rocky|Windows|Fedora|Arch|Linux)\b""").containsMatchIn(it.label) }
        } ?: emptyList()
        // The first other group where at least half the labels look like
        // "City, Country".
        val region = groups.values.filter { it !== os }.firstOrNull { g ->
            g.count { Regex("""^[^,]{2,40},\s*\S""").containsMatchIn(it.label) } * 2 >= g.size
        } ?: emptyList()

        // The option values of the billingcycle select, not their labels.
        val native = Html.tags(clean, "select").firstOrNull { it.attrs["name"].equals("billingcycle", true) }
            ?.let { s ->
                val end = clean.indexOf("</select>", s.end).takeIf { it > 0 } ?: clean.length
                Html.tags(clean.substring(s.end, end), "option")
                    .map { it.attrs["value"].orEmpty() }.filter { it.isNotBlank() }
            }.orEmpty()

        return OrderForm(
            images = os,
            regions = region.map { location(it.label) }.distinctBy { it.code },
            cycles = native,
            labelField = Html.tags(clean, "input").any { it.attrs["name"].equals("hostname", true) },
        )
    }

    // ---- combine the two sources into a Catalogue ----

    fun catalogue(plans: List<StorePlan>, placesByGroup: Map<String, List<AvLocation>>, now: Long): Catalogue =
        Catalogue(
            "",
            plans.firstOrNull()?.currency ?: "EUR",
            0.0,
            plans.map { p ->
                val places = placesByGroup[p.group].orEmpty()
                Plan(
                    "alphavps", p.path, p.name,
                    p.cpu.coerceAtLeast(1), p.ramGb, p.diskGb,
                    p.monthly, p.monthly,
                    p.currency, 0.0,
                    // With no known places, the place is chosen at checkout.
                    places.map { it.toPlace() }.ifEmpty { listOf(Place("", "Choose at checkout", "")) },
                )
            }.sortedBy { it.monthly },
            now,
            true,
        )

    // ---- the reply envelope ----

    /**
     * The panel's JSONRESPONSE#...#ENDJSONRESPONSE envelope: its data object and any
     * error or success message found in it.
     */
    class Reply(val data: JsonObject?, val error: String?, val success: String?) {
        // A reply with a success message but no data object is not ok.
        val ok: Boolean get() = error == null && data != null
    }

    fun reply(body: String): Reply {
        // Cut on the delimiter, then parse the JSON with a real parser.
        val raw = Regex("JSONRESPONSE#(.*?)#ENDJSONRESPONSE", RegexOption.DOT_MATCHES_ALL)
            .find(body)?.groupValues?.get(1) ?: return Reply(null, "The reply was not in the panel's own form.", null)

        val root = try {
            // A reply that is valid JSON but not an object gets the same error as one that fails
            // to parse.
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return Reply(null, "The reply could not be read.", null)

        val data = root["data"] as? JsonObject
        // A non-blank string field, or null.
        fun text(o: JsonObject?, k: String): String? =
            (o?.get(k) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        // The modal's error first, then the root's error, then the data's.
        val error = text(data, "modalError")?.let { Html.text(it) }
            ?: text(root, "error")?.let { Html.text(it) }
            ?: text(data, "error")?.let { Html.text(it) }
        return Reply(
            data = data,
            error = error,
            success = text(data, "modalSuccess")?.let { Html.text(it) },
        )
    }

    fun looksLikeCheck(code: Int, body: String): Boolean {
        val t = body.take(4000).lowercase()
        // A 403 or 503 counts as a check whatever the body says. Only the first 4000 characters
        // are searched.
        return code == 403 || code == 503 || t.contains("just a moment") || t.contains("cf-challenge") ||
            t.contains("checking your browser") || t.contains("verify you are human")
    }

    // ---- service details ----

    data class Details(val state: String, val ip: String?, val rescue: Boolean, val type: String?, val node: String?)

    fun details(r: Reply): Details? {
        val d = r.data ?: return null
        // Each field as trimmed text, or null when absent.
        fun s(k: String): String? = (d[k] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull?.trim()

        /**
         * A data object with status "error" yields no details, even when the other fields are
         * present.
         */
        if (s("status").equals("error", ignoreCase = true)) return null
        return Details(
            state = s("state").orEmpty(),
            ip = s("mainipaddress")?.takeIf { it.isNotBlank() },
            rescue = s("rescuemode") == "1",
            type = s("type"),
            node = s("node"),
        )
    }

    // ---- rescue ----

    class Rescue(val ip: String, val port: Int, val user: String, val password: String)

    /** The index of the </span> matching a <span> already opened at `from`. It follows
     *  the nesting depth, so spans inside the value do not end it early. */
    private fun closeOfSpan(s: String, from: Int): Int {
        /**
         * Depth starts at one because the value's opening span was already read before `from`. For
         * "<span>a</span>b</span>" the inner pair goes to 2 and back to 1, and the last close ends
         * the value. With no balancing close, the rest of the string is taken.
         */
        var depth = 1
        val rx = Regex("""(?i)<(/?)span\b[^>]*>""")
        for (m in rx.findAll(s, from)) {
            if (m.groupValues[1].isEmpty()) depth++ else depth--
            if (depth == 0) return m.range.first
        }
        return s.length
    }

    fun rescue(r: Reply): Rescue? {
        // The rescue details come as HTML in data.html.
        val html = (r.data?.get("html") as? JsonPrimitive)?.contentOrNull ?: return null
        val clean = Html.withoutScripts(html)

        // Each value is a span with class av2-vm-rescue-value that follows the
        // av2-vm-rescue-label span naming it.
        val values = Html.tags(clean, "span")
        fun valueOf(label: String): String? {
            val l = values.firstOrNull {
                it.attrs["class"]?.split(' ')?.contains("av2-vm-rescue-label") == true &&
                    Html.text(clean.substring(it.end, clean.indexOf("</span>", it.end).let { e -> if (e > 0) e else it.end })).trimEnd(':', ' ').equals(label, true)
            } ?: return null
            // The value is the first value span at or after the label, matched by position only.
            val v = values.firstOrNull { it.start >= l.end &&
                it.attrs["class"]?.split(' ')?.contains("av2-vm-rescue-value") == true } ?: return null
            // The value may hold nested spans, so its end is found by depth. The value
            // is the <code> content where there is one, else the text that is left once
            // the tags are stripped.
            val close = closeOfSpan(clean, v.end)
            val inner = clean.substring(v.end, close)
            val raw = Regex("""(?is)<code[^>]*>(.*?)</code>""").find(inner)?.groupValues?.get(1)
                ?: Regex("""(?s)<[^>]*>""").replace(inner, "")
            return Html.unescape(raw.trim()).takeIf { it.isNotEmpty() }
        }

        // All four fields are required; any one missing gives null.
        val ip = valueOf("IP Address") ?: return null
        // Non-digits are dropped, so "22 (SSH)" gives 22. Too many digits for an Int gives null,
        // and then no rescue at all.
        val port = valueOf("Port")?.filter { it.isDigit() }?.toIntOrNull() ?: return null
        val user = valueOf("User") ?: return null
        val pass = valueOf("Password") ?: return null
        return Rescue(ip, port, user, pass)
    }

    // ---- services ----

    data class Service(val id: String, val text: String)

    /**
     * The service ids linked from a page (productdetails&id=N), in order of first
     * appearance, each with the text of its table row.
     */
    fun services(html: String): List<Service> {
        val clean = Html.withoutScripts(html)
        /**
         * Both the escaped and the raw ampersand forms of the link are matched.
         */
        val hits = Regex("productdetails(?:&amp;|&)id=(\\d{1,12})").findAll(clean).toList()
        val first = LinkedHashMap<String, Int>()
        /**
         * putIfAbsent keeps each id's first position, and the LinkedHashMap keeps first-seen
         * order.
         */
        for (h in hits) first.putIfAbsent(h.groupValues[1], h.range.first)
        val ids = first.keys.toList()
        return ids.mapIndexed { i, id ->
            val start = first.getValue(id)
            // Bound by the id on either side, then take the row's opening tag.
            val nextId = ids.getOrNull(i + 1)
            val end = nextId?.let {
                val nstart = first.getValue(it)
                // End at the <tr that opens the next id's row, but only if that <tr comes after
                // this id; otherwise stop at the next id's link itself.
                clean.lastIndexOf("<tr", nstart).takeIf { t -> t > start } ?: nstart
            } ?: minOf(clean.length, start + 1500)
            // The row start is never before the previous id's link, so a row shared by two ids
            // does not pull in the earlier service's text.
            val rowStart = maxOf(clean.lastIndexOf("<tr", start).takeIf { it >= 0 } ?: start,
                if (i > 0) first.getValue(ids[i - 1]) else 0)
            Service(id = id, text = Html.text(clean.substring(minOf(rowStart, start), end)).take(500))
        }
    }

    /**
     * The label of a machine: the hostname input's value, else a "Label"/"Hostname"
     * followed by a name in the page text.
     */
    fun labelOnPage(html: String): String? {
        val clean = Html.withoutScripts(html)
        Html.tags(clean, "input").firstOrNull {
            it.attrs["name"].equals("hostname", true) || it.attrs["id"].equals("hostname", true)
        }?.attrs?.get("value")?.takeIf { it.isNotBlank() }?.let { return it }
        return Regex("""(?i)(?:Label|Hostname)\s*[:]?\s*([A-Za-z0-9._-]{3,63})""").find(Html.text(clean))?.groupValues?.get(1)
    }

}
