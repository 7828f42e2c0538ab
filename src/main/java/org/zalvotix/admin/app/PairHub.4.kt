package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.Capabilities
import org.zalvotix.admin.oneapp.Links
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.status.SshMode

class PairHub(
    private val controller: Controller,
    val issue: SnapshotStateMap<String, String>,
    val machine: SnapshotStateMap<String, Machine>,
    /** Why a server gave this device no SSH login, by server id. */
    val sshRefused: SnapshotStateMap<String, String>,
    /** Why the SSH key for a server could not be set up, by server id. */
    val sshKeyFailed: SnapshotStateMap<String, String>,
    /** Servers with an unlock set-up still pending: id → when it was first
     *  seen pending, as given by the platform clock. */
    val unlockPending: SnapshotStateMap<String, Long>,
    /** Why a server's unlock set-up failed, by server id. */
    val unlockFailed: SnapshotStateMap<String, String>,
) {
    /** Folds a fresh capability snapshot into the stored server record. */
    internal fun applyCaps(
        s: Server,
        caps: Capabilities,
    ) {
        // A snapshot for a server that was removed meanwhile, or was never paired, is dropped
        // without any change.
        val i = controller.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        val old = controller.servers[i]
        val p = old.paired ?: return
        // A new server id that lists the stored one among its former ids is the same server.
        val followed = caps.serverId != p.serverId && caps.formerIds.contains(p.serverId)
        if (caps.serverId != p.serverId && !followed) {
            issue[s.id] = "other_server"
            return
        }
        if (followed) {
            // Carry this device's key over to the new server id
            val key = keyOf(old) ?: return
            // The key is stored under the new id before the old one is forgotten, so there is
            // always one copy.
            storeKey(caps.serverId, key)
            forgetKey(p.serverId)
        }
        val unlock = caps.section("unlock")
        // A higher count of vault-reset asks than the stored one is a new ask.
        if (caps.vaultAsks > p.vaultAsks && !p.isMember) {
            controller.scope.launch { loadAppPeople(old) }
            // A failing notifier must not stop the snapshot from being applied.
            runCatching {
                controller.p.notifier.notify(
                    "A vault reset was asked for",
                    "Someone on ${old.name} lost their Keyring password and asks you to " +
                        "reset their private vault. You can't open it either way.",
                    "Open",
                ) {
                    controller.openSection(old, ServerSection.PEOPLE)
                    controller.bringToFront?.invoke()
                }
            }
        }
        val np = p.copy(
            serverId = caps.serverId,
            // Stored addresses first, then the usable ones the server reports; at most eight.
            addresses = (p.addresses +
                caps.addresses.map { it.second }.filter { Links.cleanAddress(it) != null })
                .distinct().take(8),
            role = caps.role,
            person = caps.person,
            personName = caps.personName,
            sections = caps.sections.map { it.id },
            panelUrl = caps.panel ?: p.panelUrl,
            serverVersion = caps.serverVersion,
            updateAvailable = caps.updateAvailable,
            unlockPorts = unlock?.unlockPorts ?: emptyList(),
            unlockFingerprints = unlock?.unlockFingerprints ?: emptyList(),
            sshPort = caps.section("terminal")?.sshPort,
            phoneApps = caps.phoneApps,
            theme = caps.theme,
            seamlessDomain = caps.seamlessDomain,
            panelHosts = caps.panelHosts,
            appApiOnHostname = caps.appApiOnHostname,
            // Keep what was stored when the server doesn't say.
            diskUnlock = caps.ssh?.diskUnlock ?: p.diskUnlock,
            keyInUnlock = caps.ssh?.keyInUnlock ?: p.keyInUnlock,
            logins = caps.ssh?.logins ?: p.logins,
            rootAvailable = caps.ssh?.rootAvailable ?: p.rootAvailable,
            publicAddresses = caps.publicAddresses ?: p.publicAddresses,
            vaultPort = if (caps.machine != null) caps.machine.vaultPort else p.vaultPort,
            vaultHttps = caps.machine?.vaultHttps ?: p.vaultHttps,
            dnsScope = caps.dnsScope ?: p.dnsScope,
            appsPrivate = caps.appsPrivate ?: p.appsPrivate,
            needsPassword = caps.needsPassword,
            formerIds =
                (if (followed) {
                    (caps.formerIds + p.serverId).distinct()
                } else {
                    // An empty list from the server keeps the stored former ids. The current id is
                    // never kept among the former ones.
                    caps.formerIds.ifEmpty { p.formerIds }
                }).filter { it != caps.serverId },
            keyringKept = caps.keyring?.kept ?: if (caps.isAdmin) p.keyringKept else false,
            keyringAt = if (caps.keyring != null) caps.keyring.at else if (caps.isAdmin) p.keyringAt else null,
            keyringAsked = true,
            keyringHeld = !caps.isAdmin && caps.keyring != null,
            vaultAsks = caps.vaultAsks,
            remoteBackup = caps.backup?.remote ?: if (caps.isAdmin) p.remoteBackup else false,
            remoteBackupAt = if (caps.backup != null) caps.backup.lastCopyAt else if (caps.isAdmin) p.remoteBackupAt else null,
            backupServerId = if (caps.backup != null) caps.backup.backupServerId else if (caps.isAdmin) p.backupServerId else null,
        )
        // Adopt a non-default SSH port the server reports while the stored one
        // is still the default 22 and SSH is not working yet.
        val ap = np.sshPort
        // Ports outside 1..65535 and port 22 itself are never adopted.
        val said = ap?.takeIf { it in 1..65535 && it != 22 }
        // Stored 22, reported 2222 and SSH not OK gives 2222. Once SSH works, a stored 22 stays.
        val adoptedPort = if (old.sshPort == 22 && said != null && controller.sshMode[s.id] != SshMode.OK) {
            said
        } else old.sshPort
        // The record is saved only when something changed, so repeat snapshots cause no writes.
        if (np != p || adoptedPort != old.sshPort) {
            controller.servers[i] = old.copy(name = old.name, sshPort = adoptedPort, verified = true, paired = np)
            controller.save()
        }
        // A changed DNS scope or set of public addresses needs the networks synced again.
        if (np.dnsScope != p.dnsScope || np.publicAddresses != p.publicAddresses) {
            // A failed sync must not keep the unlock, refusal and SSH state below from updating.
            runCatching { controller.networks.sync() }
        }
        caps.machine?.let { machine[s.id] = it }
        // Whether the server reports its unlock set-up as done, failed or pending.
        caps.ssh?.let { ssh ->
            if (ssh.keyInUnlock == true) {
                unlockPending.remove(s.id); unlockFailed.remove(s.id)
            } else if (ssh.unlockState == "failed") {
                unlockPending.remove(s.id)
                unlockFailed[s.id] = ssh.unlockWhy ?: "The server couldn't finish its unlock set-up. It tries again by itself."
            } else if (ssh.unlockPending && s.id !in unlockPending) {
                unlockPending[s.id] = controller.p.now()
            }
        }
        migrateHosts()
        reroute()
        // A refusal is only shown when no SSH grant came with the snapshot.
        val refused = caps.sshRefused
        // A grant in the same snapshot, or no refusal at all, clears any earlier refusal.
        if (caps.ssh == null && refused != null) {
            sshRefused[s.id] = refused.second.ifBlank {
                "${s.name} gives this device no SSH login (${refused.first})."
            }
        } else sshRefused.remove(s.id)
        caps.ssh?.let { giveSsh(s.id, it) }
    }


    /** Why this device has no SSH login on [s], if known: a refusal first,
     *  else a failed key set-up. */
    fun sshWhyNot(s: Server): String? = sshRefused[s.id] ?: sshKeyFailed[s.id]

    /** Picks a public host (an IP literal first) and a private host for SSH
     *  from the given addresses. */
    internal fun sshHostsOf(addresses: List<String>): Pair<String?, String?> {
        val hosts = addresses.mapNotNull { hostOf(it) }.distinct()
        // Anything with a colon counts as IPv6. Only digits and dots count as IPv4.
        val isIp = { h: String -> h.contains(':') || h.all { it.isDigit() || it == '.' } }
        val publicOnes = hosts.filterNot { isPrivateAddress(it) }
        val public = publicOnes.firstOrNull { isIp(it) } ?: publicOnes.firstOrNull()
        val private = hosts.firstOrNull { isPrivateAddress(it) }
        return public to private
    }

}
