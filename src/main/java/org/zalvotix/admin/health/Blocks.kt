package org.zalvotix.admin.health

import java.util.Locale

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

import org.zalvotix.admin.caps.BlockMethod
import org.zalvotix.admin.caps.FoundBlock
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.vpn.Cidr

/**
 * Blocks – helpers for the blocked-address panels: reading the engine's
 * answers about active blocks, ordering them for the card and phrasing
 * their start and end times.
 *
 * Pure JSON + string logic: no org.json, so it is testable on the host JVM.
 */
object Blocks {
    /** Engine version the block list needs. */
    const val NEEDS = "0.10.59"
    const val NEEDS_TEXT = "Needs ZalvoTix 0.10.59"

    /** Engine version that blocking needs. */
    const val NEEDS_BLOCK = "0.10.60"
    const val NEEDS_BLOCK_TEXT = "Needs ZalvoTix 0.10.60"

    /**
     * Reads the engine's block list from its JSON answer. Null when the
     * answer is not JSON or has no `decisions` array. The list is marked
     * not understood when any decision lacks a string `address` or
     * `origin_kind`.
     */
    fun parse(out: String): BlockList? {
        val o = LpCli.json(out) ?: return null
        val arr = o["decisions"] as? JsonArray ?: return null
        var understood = true
        val blocks = arr.mapNotNull { it as? JsonObject }.mapNotNull { d ->
            if (d["address"]?.str() == null || d["origin_kind"]?.str() == null) {
                understood = false
            }
            val addr = d["address"]?.str() ?: d["value"]?.str()
                ?: return@mapNotNull null
            val reason = d["reason"]?.str()
                ?: d["scenario"]?.str()?.substringAfterLast('/')
                    ?.replace('-', ' ') ?: "Blocked"
            val kind = d["origin_kind"]?.str()
                ?: if (d["origin"]?.str() == "CAPI") "community" else "local"
            Block(
                address = addr,
                reason = reason,
                community = kind == "community",
                startedMs = Iso.parse(d["started"]?.str()),
                endsMs = Iso.parse(d["ends"]?.str() ?: d["until"]?.str()),
            )
        }
        return BlockList(blocks, understood)
    }

    /** Does this block (an address or a CIDR) cover [ip]? A block that is
     *  not a valid CIDR only matches the identical string. */
    fun covers(block: String, ip: String): Boolean {
        val b = Cidr.parse(block) ?: return block == ip
        val x = Cidr.parse(ip) ?: return false
        // A match needs the whole range of ip to lie within the block's range.
        return b.base <= x.base && x.last <= b.last
    }

    /**
     * Marks every block that covers one of [mine] as might-be-you, then
     * orders the list: those blocks first, own blocks before community
     * ones, and later end times first within a group.
     */
    fun order(list: List<Block>, mine: Collection<String>): List<Block> {
        // This sets mightBeYou on the caller's Block objects, so the input list changes as well.
        for (b in list) b.mightBeYou = mine.any { covers(b.address, it) }
        // The sort is stable. false sorts before true, so own blocks come before community ones.
        return list.sortedWith(compareByDescending<Block> { it.mightBeYou }
            .thenBy { it.community }
            .thenByDescending { it.endsMs ?: 0L })
    }

    /**
     * The remote address from `$SSH_CLIENT` ("remoteIP remotePort
     * serverPort"), or null when it is not a valid address.
     */
    fun clientIp(sshClient: String): String? {
        val addr = sshClient.trim().substringBefore(' ')
        return if (Cidr.parse(addr) != null) addr else null
    }

    /** The end-time phrase for [b]. */
    fun ends(b: Block, now: Long): String = endsText(b.endsMs, now)

    /**
     * Phrases when a block ends, relative to [now]. [none] is what an
     * unknown end time reads as.
     */
    fun endsText(endMs: Long?, now: Long, none: String = "No end set"): String =
        if (endMs == null) none else {
            // Integer division truncates. 47.9 hours reads as "47 hours", and 50 hours reads as "2
            // days".
            val h = (endMs - now) / 3_600_000L
            when {
                // This is checked before the hour steps, because a past end gives zero or negative
                // hours.
                endMs <= now -> "Ending now"
                h < 1L -> "Ends in under an hour"
                h < 48L -> "Ends in " + plural(h.toInt(), "hour")
                else -> "Ends in " + plural((h / 24).toInt(), "day")
            }
        }

    /**
     * The block method named by the answer's `method` field, or null when
     * the answer is unusable or names a method we do not know.
     */
    fun parseMethod(out: String): BlockMethod? {
        val m = LpCli.json(out)?.get("method")
            ?.let { it as? JsonPrimitive }?.contentOrNull ?: return null
        return methodOf(m)
    }

    /** The [BlockMethod] for a method name (case-insensitive), or null. */
    fun methodOf(m: String): BlockMethod? = when (m.lowercase(Locale.ROOT)) {
        "nftables", "nft" -> BlockMethod.NFTABLES
        "iptables" -> BlockMethod.IPTABLES
        "zalvotix", "lp" -> BlockMethod.ZALVOTIX
        "firewalld" -> BlockMethod.FIREWALLD
        "ufw" -> BlockMethod.UFW
        "crowdsec" -> BlockMethod.CROWDSEC
        else -> null
    }

    /**
     * The user's own blocks, from a bare JSON array or from the first array
     * inside a JSON object. Entries without an address are skipped; an
     * unknown method reads as ZalvoTix. Null when no array can be read.
     */
    fun parseMine(out: String): List<FoundBlock>? {
        val a = out.indexOf('['); val b = out.lastIndexOf(']')
        // A bare array: it starts before any object does.
        val arr = if (0 <= a && a < b && out.indexOf('{').let { it < 0 || a < it }) {
            // Slicing from the first '[' to the last ']' lets text around the JSON pass through.
            try { appJson.parseToJsonElement(out.substring(a, b + 1)) as? JsonArray }
            catch (e: Throwable) { null } ?: return null
        } else {
            LpCli.json(out)?.values?.firstOrNull { it is JsonArray } as? JsonArray
                ?: return null
        }
        return arr.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val addr = o["address"]?.str() ?: return@mapNotNull null
            // A missing method field reads as ZalvoTix, the same as an unknown name.
            val method = methodOf(o["method"]?.str() ?: "") ?: BlockMethod.ZALVOTIX
            FoundBlock(method, o["id"]?.str() ?: "", addr, o["reason"]?.str() ?: "")
        }
    }

    /**
     * The answer to a block request: the engine's error text, "" on success
     * (an `address` or `id` is present), or null when it is neither.
     */
    fun parseBlockAnswer(out: String): String? {
        val o = LpCli.json(out) ?: return null
        (o["error"] as? JsonPrimitive)?.contentOrNull?.let { return it }
        return if (o["address"] != null || o["id"] != null) "" else null
    }

    /**
     * Parses cscli's JSON decision listing into a [BlockList]. Entries that
     * carry their own `decisions` array are flattened into it. The id comes
     * from an `lp-block:` tag in the scenario. A literal `null` means no
     * active blocks; empty or unreadable output gives null.
     */
    fun parseCscli(out: String, now: Long): BlockList? {
        val t = out.trim()
        // A literal "null" is cscli's answer when nothing is blocked, so it gives an empty,
        // understood list. Empty output is unreadable and gives null.
        if (t == "null" || t.isEmpty()) return if (t == "null") BlockList(emptyList(), true) else null
        val a = t.indexOf('['); val b = t.lastIndexOf(']')
        if (a < 0 || b <= a) return null
        val arr = try { appJson.parseToJsonElement(t.substring(a, b + 1)) as? JsonArray }
        catch (e: Throwable) { null } ?: return null
        val flat = ArrayList<JsonObject>()
        for (x in arr.mapNotNull { it as? JsonObject }) {
            val inner = (x["decisions"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            // A wrapper entry with its own decisions array is replaced by those decisions. The
            // wrapper itself is never added as a block.
            if (inner != null) { flat.addAll(inner); continue }
            flat.add(x)
        }
        val blocks = flat.mapNotNull { d ->
            fun s(k: String) = d[k]?.str()
            val v = s("value") ?: return@mapNotNull null
            val scen = s("scenario") ?: ""
            val id = Regex("lp-block:([A-Za-z0-9]+)").find(scen)?.groupValues?.get(1) ?: ""
            val why = scen.replace(Regex("lp-block:[A-Za-z0-9]+\\s*"), "")
                .substringAfterLast('/').replace('-', ' ').trim().ifBlank { "Blocked" }
            val origin = s("origin") ?: ""
            // Both "CAPI" and "lists" origins count as community blocks.
            val community = origin == "CAPI" || origin == "lists"
            // cscli gives a remaining duration rather than an end time, so the end is counted from
            // now. The start time stays unknown.
            val endMs = durationMs(s("duration"))?.let { now + it }
            Block(address = v, reason = why, community = community,
                startedMs = null, endsMs = endMs, mightBeYou = false, id = id)
        }
        return BlockList(blocks, true)
    }

    /** A duration like "2h18m59.123s" in milliseconds, or null when blank. */
    private fun durationMs(d: String?): Long? {
        if (d.isNullOrBlank()) return null
        val h = Regex("(\\d+)h").find(d)?.groupValues?.get(1)?.toLong() ?: 0L
        // The lookahead stops the "m" of "ms" from being read as minutes. For "2h18m59.123s" this
        // gives (7200 + 1080 + 59) * 1000 = 8339000, so fractional seconds are dropped.
        val m = Regex("(\\d+)m(?!s)").find(d)?.groupValues?.get(1)?.toLong() ?: 0L
        val s = Regex("(\\d+)(?:\\.\\d+)?s").find(d)?.groupValues?.get(1)?.toLong() ?: 0L
        return ((h * 3600) + (m * 60) + s) * 1000
    }

    /** How long ago [b] started, with the same hour-then-day steps as
     *  [ends]; a block without a start time says so instead. */
    fun started(b: Block, now: Long): String {
        val ago = b.startedMs ?: return "Start not known"
        val h = (now - ago) / 3_600_000L
        return when {
            // A start time in the future gives negative hours, which also reads as just now.
            h < 1L -> "Started just now"
            h < 48L -> "Started " + plural(h.toInt(), "hour") + " ago"
            else -> "Started " + plural((h / 24).toInt(), "day") + " ago"
        }
    }

    class Unblock(val ok: Boolean, val removed: Int, val allowed: Boolean, val error: String?)

    /**
     * The answer to an unblock request, or null when it has neither an
     * `address` nor an `error`. `ok` means no error was reported.
     */
    fun parseUnblock(out: String): Unblock? {
        val o = LpCli.json(out) ?: return null
        if (o["address"] == null && o["error"] == null) return null
        return Unblock(
            ok = o["error"] == null,
            removed = (o["removed"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0,
            allowed = (o["allowed"] as? JsonPrimitive)?.booleanOrNull == true,
            error = (o["error"] as? JsonPrimitive)?.contentOrNull,
        )
    }

    /** A JSON string value, or null for anything else. */
    private fun JsonElement.str(): String? {
        val p = this as? JsonPrimitive ?: return null
        // Numbers, booleans and JSON null are not strings, so they give null here.
        return if (!p.isString) null else p.contentOrNull
    }
}
