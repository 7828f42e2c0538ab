package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoleOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/** One line per key found on server [s], labelled by what the key is and who holds it. */
private fun linesOf(c: Controller, s: Server): List<KeyLine> {
    // A server with no recorded key facts shows no lines.
    val facts = c.settings.keyFacts[s.id] ?: return emptyList()
    // If two saved records share a fingerprint, associateBy keeps the later one.
    val reg = c.settings.keys.associateBy { it.fp }
    // A blank fingerprint counts as no key of our own, so a blank fingerprint never matches this
    // device.
    val me = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
    val where = "In LibreVault"
    val roles = c.keyRec.roles(s)
    val now = c.p.now()
    // The same fingerprint may appear under several entries, so keys are flattened and
    // de-duplicated to get one line per key.
    return facts.keys.values.flatten().distinct().map { fp ->
        val r = reg[fp]
        // A fingerprint with no known role falls through to the unknown branch unless an earlier
        // branch claims it.
        val view = roles[fp] ?: KeyRoleOf(KeyRole.UNKNOWN)
        val dev = c.settings.enrolled.firstOrNull { it.sshFp == fp }
        val yours = "Yours" to Lp.green
        val custom = r?.name?.takeUnless { it.isBlank() }
        val note = r?.note?.takeUnless { it.isBlank() }
        val thisDev = "This ${here(c)}"
        val vaultIn = "LibreVault"
        val known = c.deviceKeys.of(fp)
        // Branches are tried in order and the first match wins, so a key that is this device's key
        // and also the server or unlock key shows as this device's.
        when {
            // This device's own key.
            fp == me -> KeyLine(fp, if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor, custom ?: thisDev,
                true, note ?: "On this ${here(c)}", false, false, false,
                tag = null, rec = r, ownedByLine = thisDev,
                use = "Signing in to ${s.name} from here", runsIn = thisDev)
            fp == s.keyFp -> KeyLine(fp, LpIcons.shield, custom ?: "Server Key",
                false, note ?: "Shared \u00b7 $where", true, false, false,
                rec = r, ownedByLine = "All your devices",
                use = "Signing in to ${s.name} from any of your devices", runsIn = vaultIn)
            fp == s.unlockKeyFp -> KeyLine(fp, LpIcons.unlock, custom ?: "Disk-Unlock Key",
                false, note ?: "Opens the disk at start-up", false, false, false,
                rec = r, ownedByLine = "All your devices",
                use = "Opening the encrypted disk at start-up",
                runsIn = vaultIn)
            // One of your enrolled devices.
            dev != null -> KeyLine(fp,
                if (dev.platform.contains("android", true) || dev.platform.contains("phone", true)) LpIcons.phone else LpIcons.monitor,
                custom ?: dev.name, false, note ?: "Its own ${Brand.name} key \u00b7 $where", false, true, false,
                tag = yours, rec = r, device = dev.name, ownedByLine = dev.name,
                use = "Signing in to ${s.name} from ${dev.name}", runsIn = dev.name)
            // A device key known from elsewhere.
            known != null -> {
                // Any source other than the two named ones is described as this app's own key.
                val how = when (known.source) {
                    "backup" -> "paired with an invite"; "zalvotix" -> "its own ${Brand.name} key"; else -> "this app's own key" }
                KeyLine(fp, if (known.name.contains("phone", true) || known.name.contains("android", true)) LpIcons.phone else LpIcons.monitor, custom ?: known.name,
                    false, note ?: "${known.who} \u00b7 $how", false, true, false,
                    tag = if (known.owner) yours else null, rec = r, device = known.name,
                    ownedByLine = "${known.name} \u00b7 ${known.who}", use = "Signing in to ${s.name} from ${known.name}",
                    runsIn = "On ${known.name}", rawLabel = r?.comment?.takeUnless { it.isBlank() })
            }
            view.role == KeyRole.OWN -> {
                val vault = "LibreVault"
                val origin = org.zalvotix.admin.bank.KeyOrigins.of(
                    r?.comment ?: "", s, c.servers.toList(), c.settings.enrolled)
                val purpose = origin?.purpose ?: "Logging in to ${s.name}"
                KeyLine(fp, LpIcons.shield, custom ?: origin?.title ?: view.device?.let { "$it (${Brand.name})" }
                        ?: org.zalvotix.admin.bank.KeyOrigins.UNKNOWN_TITLE,
                    false, note ?: purpose, false, true, false,
                    tag = null, rec = r,
                    ownedByLine = origin?.belongsTo ?: view.device ?: "An install ${Brand.name} doesn't know",
                    use = purpose,
                    runsIn = when {
                        // The origin's server is checked before its device, so a key tied to both
                        // is shown as running on the server.
                        origin == null -> "Unknown"
                        origin.server != null && origin.server.id == s.id -> vault
                        origin.server != null -> "On ${origin.server.name}"
                        origin.device != null -> "On ${origin.device.name}"
                        else -> "Unknown" },
                    rawLabel = r?.comment?.takeUnless { it.isBlank() })
            }
            // Old keys get the old-server-key wording whatever device they relate to.
            view.role == KeyRole.NOT_NEEDED -> KeyLine(fp, LpIcons.key,
                (if (view.old) "Old Server Key" else org.zalvotix.admin.bank.KeyRoles.displayName(r, view)),
                false,
                (if (view.old) "Old: removes itself" else "Not needed: ${view.device ?: "that device"} already has a ${Brand.name} key here"),
                false, true, false,
                role = KeyRole.NOT_NEEDED, rec = r, device = view.device,
                rawLabel = r?.comment?.takeUnless { it.isBlank() })
            view.role == KeyRole.YOURS -> {
                // An expiry of zero or less means the key does not expire.
                val expiry = r?.expiresAt?.takeIf { it > 0L }
                val why = r?.note?.takeUnless { it.isBlank() }
                    ?: when {
                        // A note the user wrote takes precedence over the expiry wording and every
                        // other fallback.
                        expiry != null -> org.zalvotix.admin.bank.KeyRoles.tempWords(expiry, now)
                        onThisPc(c, r) -> "On this PC \u00b7 added by you"
                        r?.name?.isNotBlank() == true -> "Named by you" +
                            (r?.addedAt?.takeIf { it > 0L }?.let { " \u00b7 added ${org.zalvotix.admin.bank.KeyRoles.day(it)}" } ?: "")
                        else -> view.device?.let { "On $it" } ?: "Yours" }
                // Temporary keys get the "Temporary" tag instead of "Yours".
                val tag: Pair<String, androidx.compose.ui.graphics.Color>? =
                    if (expiry != null) ("Temporary" to Lp.green) else yours
                KeyLine(fp, LpIcons.key, org.zalvotix.admin.bank.KeyRoles.displayName(r, view),
                    false, why, false, true, false,
                    role = KeyRole.YOURS, tag = tag, rec = r, device = view.device, ownedByLine = view.device ?: "You",
                    use = r?.purpose?.takeUnless { it.isBlank() } ?: "Logging in to ${s.name}", runsIn = view.device?.let { "On $it" } ?: "Unknown",
                    rawLabel = r?.comment?.takeUnless { it.isBlank() })
            }
            else -> KeyLine(fp, LpIcons.help,
                r?.comment?.takeUnless { it.isBlank() } ?: "Unknown key",
                false,
                (if (r?.comment?.startsWith("librebackup-app:") == true)
                        (if (c.backupServers.isBackupServer(s)) "A device key the Backup Server no longer lists"
                           else "A device key none of your servers list")
                       else "Can log in as admin") + (r?.firstSeen?.takeIf { it > 0L }?.let { " \u00b7 first seen ${org.zalvotix.admin.bank.KeyRoles.day(it)}" } ?: ""),
                false, true, true,
                role = KeyRole.UNKNOWN, rec = r)
        }
    }.map { l -> // Keys added by LibreAccess say so.
        if (org.zalvotix.admin.bank.KeyOrigins.addedByLibreAccess(l.rec?.comment) ||
            org.zalvotix.admin.bank.KeyOrigins.addedByLibreAccess(l.rawLabel)) l.withLine("Added by LibreAccess") else l
    }
}
