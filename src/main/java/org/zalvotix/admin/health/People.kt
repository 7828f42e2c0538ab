package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.AppPerson

/**
 * People, approved devices and invites: tolerant parsers for the box's `--json` output.
 */
object People {
    /** The minimum ZalvoTix version these reads need. */
    const val NEEDS = "0.10.59"
    const val NEEDS_TEXT = "Needs ZalvoTix $NEEDS"

    class Person(
        val username: String,
        val name: String,
        val email: String?,
        val admin: Boolean,
        val disabled: Boolean,
        val groups: List<String>,
        /** Apps this person has access to; empty until known. */
        val apps: List<String> = emptyList(),
        val devices: List<PersonDevice>? = null,
        /** The box's owner: kept first in the list. */
        val owner: Boolean = false,
    )

    /** One approved device: a private-network device or a signed-in app. */
    class PersonDevice(
        val name: String,
        val deviceId: String?,
        val address: String?,
        val platform: String?,
        /** When the device's key last changed, from the box's `key_changed_at`. */
        val keyChangedAtMs: Long?,
        /** The last private-network handshake, or an app's last sign-in. */
        val lastHandshakeMs: Long?,
        /** Whether the box reports the device as connected. */
        val connected: Boolean,
        /** True for a signed-in app; false for a private-network device. */
        val app: Boolean = false,
        /** The box's note on the device, if any. */
        val note: String? = null,
    )

    class Invite(
        val id: String,
        val code: String,
        val link: String,
        val person: String,
        val deviceName: String,
        val expiresAtMs: Long?,
        val mail: Boolean? = null,
        val emailed: Boolean? = null,
        val emailedTo: String? = null,
        /** The invited role; "admin" marks an admin invite. */
        val role: String? = null,
        /** The invite window in hours, when the box reports it. */
        val hours: Int? = null,
    ) {
        /**
         * The role is compared exactly, so only the lowercase "admin" counts.
         */
        val isAdmin get() = role == "admin"
    }

    /** An open invite row as `invite --json` reports it. */
    class OpenInvite(
        val id: String,
        val person: String,
        val deviceName: String,
        val expiresAtMs: Long?,
    )

    /** A device as the server's peer list reports it. */
    class ServerDevice(
        val name: String,
        val address: String?,
        val platform: String?,
        /** The person the device belongs to, or null when absent or blank. */
        val person: String?,
        /** This device's own admin flag. */
        val admin: Boolean,
        val connected: Boolean,
        val lastHandshakeMs: Long?,
        val note: String?,
    )

    /** Whether the box said this invite can be e-mailed; absent counts as false. */
    fun canEmail(inv: Invite?): Boolean = inv?.mail == true

    // Tolerant value readers: anything of the wrong shape reads as null or empty.
    private fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Unlike str, this keeps non-string primitives by their text, such as numbers. JSON nulls are
     * dropped.
     */
    private fun strings(e: JsonElement?): List<String> =
        (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    /**
     * Entries that are not objects are skipped, and a missing or non-array value gives an empty
     * list.
     */
    private fun JsonElement?.objs(): List<JsonObject> =
        (this as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /**
     * True only when the output has the `zalvotix.people/` schema and reports
     * `"authelia_installed": false`; anything else is not sign-in-off.
     */
    fun signInOff(out: String): Boolean {
        val o = LpCli.json(out) ?: return false
        // Any version under the people schema prefix is accepted.
        if (!LpCli.schemaOf(o).startsWith("zalvotix.people/")) return false
        // An absent or non-boolean flag counts as sign-in on.
        return (o["authelia_installed"] as? JsonPrimitive)?.booleanOrNull == false
    }

    /**
     * People list, or null when the output isn't the people schema. Owners are kept first.
     */
    fun list(out: String): List<Person>? {
        val o = LpCli.json(out) ?: return null
        if (!LpCli.schemaOf(o).startsWith("zalvotix.people/")) return null
        return (o["people"].objs().mapNotNull { p ->
            val u = str(p["username"]) ?: return@mapNotNull null
            Person(
                username = u,
                name = str(p["display_name"]) ?: str(p["username"])!!,
                email = str(p["email"]),
                admin = (p["admin"] as? JsonPrimitive)?.booleanOrNull == true,
                disabled = (p["disabled"] as? JsonPrimitive)?.booleanOrNull == true,
                groups = strings(p["groups"]),
                owner = (p["owner"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }).sortedBy { if (it.owner) 0 else 1 }
    }

    /**
     * Puts the app-reported owners that [list] lacks in front of it; the rest keeps its order.
     */
    fun withOwner(list: List<Person>, app: List<AppPerson>?): List<Person> {
        val owner = app.orEmpty()
            .filter { it.role == "owner" && list.none { p -> p.username == it.username } }
            .map {
                // App-reported owners are always treated as admins.
                Person(it.username, it.name ?: it.username, null, admin = true, disabled = false,
                    groups = emptyList(), owner = true)
            }
        return owner + list
    }

    /**
     * Each person's granted app names, keyed by username. Null when the output isn't the
     * access schema.
     */
    fun appsByPerson(out: String): Map<String, List<String>>? {
        val o = LpCli.json(out)
        if (o == null || !LpCli.schemaOf(o).startsWith("zalvotix.access/")) return null
        // If a username repeats, toMap keeps the last entry.
        return o["people"].objs().mapNotNull { p ->
            (str(p["username"]) ?: return@mapNotNull null) to strings(p["apps"])
        }.toMap()
    }

    /**
     * Devices from the server's peer list, or null when no JSON array can be found or parsed.
     */
    fun serverDevices(out: String): List<ServerDevice>? {
        // Strip ANSI colour codes, then cut from the first line-start `[` followed by `{` or `]`,
        // so text ahead of the array can't derail the parse.
        val clean = Regex("\u001b\\[[0-9;]*[A-Za-z]").replace(out, "")
        // The match may begin with leading whitespace, so the bracket itself is located next.
        val start = Regex("(?m)^\\s*\\[\\s*[{\\]]").find(clean)?.range?.first ?: return null
        val b = clean.indexOf('[', start)
        // The cut ends at the last ']' in the text. A ']' in trailing text widens the cut, the
        // parse then fails, and the result is null.
        val e = clean.lastIndexOf(']')
        if (b < 0 || e <= b) return null
        // A parse exception or a non-array value both give null.
        val arr = runCatching { appJson.parseToJsonElement(clean.substring(b, e + 1)) as? JsonArray }
            .getOrNull() ?: return null
        return arr.objs().mapNotNull { d ->
            ServerDevice(
                name = str(d["name"]) ?: return@mapNotNull null,
                address = str(d["address"]),
                platform = str(d["platform"]),
                person = str(d["person"])?.takeIf { it.isNotBlank() },
                admin = (d["admin"] as? JsonPrimitive)?.booleanOrNull == true,
                connected = (d["connected"] as? JsonPrimitive)?.booleanOrNull == true,
                lastHandshakeMs = (d["latest_handshake"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                    ?.takeIf { it > 0 }?.let { it * 1000 },
                note = str(d["note"])?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * One person's approved devices: every private-network device plus every signed-in app
     * (`app_devices`). Null when neither key is there. Apps never report "connected".
     */
    fun devices(out: String): List<PersonDevice>? {
        val o = LpCli.json(out)
        // If either key is present, the result is a list, possibly empty. It is null only when
        // both are absent.
        if (o == null || (o["devices"] == null && o["app_devices"] == null)) return null
        val vpn = o["devices"].objs().mapNotNull { d ->
            PersonDevice(
                name = str(d["name"]) ?: return@mapNotNull null,
                deviceId = str(d["device_id"]),
                address = str(d["address"]),
                platform = str(d["platform"]),
                keyChangedAtMs = Iso.parse(str(d["key_changed_at"])),
                lastHandshakeMs = (d["last_handshake"] as? JsonPrimitive)?.contentOrNull
                    ?.let { Iso.parse(it) ?: it.toLongOrNull()?.times(1000) },
                connected = (d["connected"] as? JsonPrimitive)?.booleanOrNull == true,
                app = false,
                note = str(d["note"])?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
        val app = o["app_devices"].objs().mapNotNull { d ->
            PersonDevice(
                name = str(d["label"]) ?: str(d["id"]) ?: return@mapNotNull null,
                deviceId = str(d["id"]),
                address = null,
                platform = str(d["platform"]),
                keyChangedAtMs = null,
                lastHandshakeMs = Iso.parse(str(d["last_seen"])),
                connected = false,
                app = true,
            )
        }
        // Private-network devices always come before signed-in apps.
        return vpn + app
    }

    /** An invite from `invite --json`; null when its id, code or link is missing.
     * Null expiry when unparseable. */
    fun invite(out: String): Invite? {
        val o = LpCli.json(out) ?: return null
        // A missing id, code or link makes the whole invite null. Person and device name fall back
        // to empty text.
        return Invite(
            id = str(o["id"]) ?: return null,
            code = str(o["code"]) ?: return null,
            link = str(o["link"]) ?: return null,
            person = str(o["person"]) ?: "",
            deviceName = str(o["deviceName"]) ?: "",
            expiresAtMs = Iso.parse(str(o["expiresAt"])),
            // The box's own e-mail judgement; null when it doesn't send one.
            mail = (o["mail"] as? JsonPrimitive)?.booleanOrNull,
            emailed = (o["emailed"] as? JsonPrimitive)?.booleanOrNull,
            emailedTo = str(o["emailedTo"]),
            role = str(o["role"]),
            hours = (o["hours"] as? JsonPrimitive)?.intOrNull,
        )
    }

    /** Open invites from `invite --json`. Null only when there is no `invites` array. */
    fun inviteList(out: String): List<OpenInvite>? {
        // An `invites` array with only malformed rows gives an empty list, not null.
        val a = LpCli.json(out)?.get("invites") as? JsonArray ?: return null
        return a.objs().mapNotNull { i ->
            OpenInvite(
                id = str(i["id"]) ?: return@mapNotNull null,
                person = str(i["username"]) ?: "",
                deviceName = str(i["deviceName"]) ?: "",
                expiresAtMs = Iso.parse(str(i["expiresAt"])),
            )
        }
    }

    /**
     * The invite's window as "N hours" or "N days", from [Invite.hours] or else the expiry
     * rounded to the hour. Null when unknown or under an hour.
     */
    fun windowText(inv: Invite, now: Long): String? {
        // Adding half an hour before the integer division rounds to the nearest hour. For example,
        // 47h40m left reads as 48, shown as "2 days", and 23h20m reads as 23 hours.
        val h = inv.hours ?: inv.expiresAtMs?.let { ((it - now + 30 * 60_000) / 3_600_000).toInt() }
        // Null when the invite has already expired or has less than an hour left.
        if (h == null || h < 1) return null
        // Days are used only for whole multiples of 24. So 48 gives "2 days", but 36 gives "36
        // hours".
        return if (h >= 24 && h % 24 == 0) plural(h / 24, "day") else plural(h, "hour")
    }

    /** "Monday 09:00" for an instant shifted by [offsetMs]. */
    fun endsText(expiresMs: Long, offsetMs: Long): String {
        val local = expiresMs + offsetMs
        // floorDiv and floorMod keep instants before the epoch on the right day, with minutes from
        // 0 to 1439.
        val day = Math.floorDiv(local, 86_400_000L)
        val mins = Math.floorMod(local, 86_400_000L) / 60_000
        val names = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        // 1970-01-01 was a Thursday.
        val dow = names[Math.floorMod(day + 4, 7L).toInt()]
        // The minutes are zero-padded into HH:MM. For example, 545 minutes gives "09:05".
        return "$dow ${(mins / 60).toString().padStart(2, '0')}:${(mins % 60).toString().padStart(2, '0')}"
    }

    /**
     * A waiting invite's status line: "Waiting", "Ended", or the time left rounded to hours,
     * or to days from 36 hours on.
     */
    fun leftText(expiresMs: Long?, now: Long): String {
        // Without an expiry, the status is plain "Waiting".
        if (expiresMs == null) return "Waiting"
        val ms = expiresMs - now
        if (ms <= 0) return "Ended"
        // Rounds to the nearest hour. Under 30 minutes left gives 0, which is shown as "1 hour"
        // below.
        val h = (ms + 30 * 60_000) / 3_600_000
        // Adding 12 rounds the hours to the nearest day. For example, 36h becomes 2 days, 59h
        // stays 2 days, and 60h becomes 3 days.
        return if (h >= 36) "Waiting · ends in ${plural(((h + 12) / 24).toInt(), "day")}"
        else "Waiting · ends in ${plural(h.toInt().coerceAtLeast(1), "hour")}" }

    /** Access summary line for a person: the apps granted, or the admin shortcut. */
    fun appsLine(p: Person, apps: List<String>?): String = when {
        // The admin check comes first, even when the apps are unknown.
        p.admin -> "Admin: everything"
        apps == null -> "Apps not known yet"
        apps.isEmpty() -> "No apps yet"
        // Up to three apps are named, and more are counted.
        apps.size <= 3 -> apps.joinToString(", ") { HealthView.pretty(it) }
        else -> "${apps.size} apps"
    }

    /** One sentence naming what removing [p] cuts off: private-network devices, signed-in
     * apps and open invites. */
    fun removalPreview(p: Person, devices: List<PersonDevice>?): String {
        val ds = devices.orEmpty()
        val vpn = ds.count { !it.app }
        val app = ds.count { it.app }
        val off = buildList {
            if (vpn > 0) add("${if (vpn == 1) "1 private-network device" else "$vpn private-network devices"} cut off")
            if (app > 0) add("${if (app == 1) "1 signed-in app" else "$app signed-in apps"} signed out")
            // This clause is always added, so the sentence is never empty.
            add("their open invites cancelled")
        }.joinToString(", ")
        // The first clause is capitalised to start the second sentence.
        return "${p.name} stops being able to sign in to anything. ${off.replaceFirstChar { it.uppercase() }}."
    }
}
