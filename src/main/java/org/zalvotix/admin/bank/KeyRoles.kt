package org.zalvotix.admin.bank

import java.time.Instant
import java.time.ZoneOffset
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt

/** Key-role classifier. Decides what each key on the server means - whose, and whether it still has a job there. */
object KeyRoles {

    /** Classify a key. `r` is null when no record covers the key. `own` carries the fingerprints of keys held here.
     * Checks run in order: held keys, this server's identity keys, enrolled devices' keys, any server's keys, a missing
     * record, own/helper records, an earlier generation for this server, earlier-generation and "zalvotix" comments,
     * the app label, a device id, and finally the record's class. */
    fun classify(fp: String, r: KeyRecord?, s: Server, servers: List<Server>, devices: List<EnrolledDevice>,
                 own: Set<String> = emptySet()): KeyRoleOf = when {
        fp in own -> KeyRoleOf(KeyRole.OWN)                       // a key admin holds the private half of
        fp == s.keyFp || fp == s.unlockKeyFp -> KeyRoleOf(KeyRole.OWN)
        else -> devices.firstOrNull { it.sshFp == fp }?.let { KeyRoleOf(KeyRole.OWN, it.name) }
            ?: if (servers.any { it.keyFp == fp || it.unlockKeyFp == fp }) KeyRoleOf(KeyRole.OWN) else when {
            r == null -> KeyRoleOf(KeyRole.UNKNOWN)
            r.mine || r.helper -> KeyRoleOf(KeyRole.YOURS, r.device.takeIf { it.isNotBlank() })
            else -> when {
                isEarlierServerKey(r, s) && r.places.none { it.startsWith("pc:") } && r.deviceId.isBlank() -> KeyRoleOf(KeyRole.NOT_NEEDED, null, true) // earlier generation, nothing references it
                r.comment.contains("libreadmin-key") || r.comment.contains("libreadmin-status") -> KeyRoleOf(KeyRole.OWN)   // remaining earlier-generation keys
                r.comment.lowercase().contains("zalvotix") -> KeyRoleOf(KeyRole.OWN)                // comment carries the zalvotix marker
                else -> appLabelDevice(r.comment)?.let { KeyRoleOf(KeyRole.YOURS, it) }
                    ?: deviceIdOf(r)?.let { d -> KeyRoleOf(KeyRole.YOURS, devices.find { it.id == d }?.name ?: r.device.takeIf { it.isNotBlank() }) }
                    ?: if (r.cls == "DEVICE" || r.cls == "OTHER") KeyRoleOf(KeyRole.YOURS) else KeyRoleOf(KeyRole.UNKNOWN)
            }
        }
    }

    /** Exactly this server's earlier generation: `libreadmin-key <hostname>` and nothing more. */
    fun isEarlierServerKey(r: KeyRecord, s: Server): Boolean {
        val words = r.comment.trim().split(Regex("\\s+"))
        return words.size == 2 && words[0] == "libreadmin-key" && words[1].equals(Encrypt.hostnameFor(s.name), true)
    }

    /** The app comment `libre<...>:<fp>@<device>:<hex>`; the device label is the part after '@'. */
    private val APP_LABEL = Regex("^libre[a-z0-9-]*:[^@\\s:]+@([^\\s:]+):[0-9a-fA-F]{6}$")
    fun appLabelDevice(comment: String): String? =
        APP_LABEL.find(comment.trim())?.groupValues?.get(1)

    /** Device id from the record's `deviceId` field, else the second field of the first `pc:` place. */
    fun deviceIdOf(r: KeyRecord): String? =
        r.deviceId.takeIf { it.isNotBlank() }
            ?: r.places.firstOrNull { it.startsWith("pc:") }?.split(':')?.getOrNull(1)?.takeIf { it.isNotBlank() }

    fun day(ms: Long): String {
        val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
        val m = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[d.monthValue - 1]
        return "${d.dayOfMonth} $m ${d.year}"
    }

    /** Whole days left until a key's timebox expires (ceiling; 0 means it goes at the next check). */
    fun daysLeft(expiresAt: Long, now: Long): Int =
        if (expiresAt <= now) 0 else (((expiresAt - now) + 86_399_999L) / 86_400_000L).toInt()

    /** "Removes itself in N days". */
    fun tempWords(expiresAt: Long, now: Long): String = when (val n = daysLeft(expiresAt, now)) {
        0 -> "Removes itself at the next check"
        1 -> "Removes itself in 1 day"
        else -> "Removes itself in $n days"
    }

    /** A human label for a key - the record's name, the helper's device, else the comment, else the device. */
    fun displayName(r: KeyRecord?, view: KeyRoleOf): String = when {
        !r?.name.isNullOrBlank() -> r!!.name!!
        r?.helper == true && !r.device.isNullOrBlank() -> "${r.device} · helper"   // the helper account's key, named for its device
        !r?.comment.isNullOrBlank() -> r!!.comment
        view.device != null -> "${view.device} key"
        else -> "A key"
    }
}
