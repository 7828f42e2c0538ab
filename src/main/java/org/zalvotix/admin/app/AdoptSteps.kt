/*
 * Builds the ordered list of setup steps shown for one adopted server, and the actions those steps
 * start. stepsFor reads the hub's inventory, scan, otherKeys and the controller's reach, settings
 * and status, and turns them into SetupStep entries whose order is the order shown. Risky actions
 * are not run directly: they build a PendingChange and hand it to propose, and its confirm lambda
 * does the work and returns null on success or an error text. setItUp runs only the steps that
 * have an auto action and are not risky, reading the list again before each round.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.StepResult
import org.zalvotix.admin.status.SshMode

/**
 * Accepts only a fingerprint of the form SHA256: followed by base64 characters; any other text,
 * including an empty string, fails.
 */
private fun fpOk(fp: String) = fp.matches(Regex("SHA256:[A-Za-z0-9+/=]+"))

/**
 * DONE wins over a skip, so a finished step never shows as skipped; skips are looked up by the key
 * "serverId:stepId".
 */
private fun stateOf(c: Controller, s: Server, id: String, done: Boolean) =
    when {
        done -> StepState.DONE
        "${s.id}:$id" in c.settings.setupSkipped -> StepState.SKIPPED
        else -> StepState.OPEN
    }

/**
 * Each line goes through Encrypt.plain and is trimmed; blank lines and lines starting with "{" are
 * dropped and at most max are kept, so 15 usable lines give the first 10.
 */
private fun shortLines(text: String, max: Int = 10) =
    text.lineSequence().map { Encrypt.plain(it).trim() }
        .filter { it.isNotEmpty() && !it.startsWith("{") }.take(max).toList()

/**
 * Returns no steps at all unless the server is ONLINE and SSH mode is OK, since every action below
 * needs a working login.
 */
fun AdoptHub.stepsFor(s: Server): List<SetupStep> {
    val r = c.reach[s.id]
    if (r != Reach.ONLINE || c.sshMode[s.id] != SshMode.OK) return emptyList()
    val inv = inventory[s.id]
    val sc = scan[s.id]
    val out = mutableListOf<SetupStep>()

    // ── Inventory: looked at first, nothing is changed ──
    if (inv == null) {
        // With no inventory, the scan phase picks the step: RUNNING shows progress with no skip,
        // UNSUPPORTED counts as done, and anything else offers the scan.
        if (sc?.phase == ScanPhase.RUNNING) {
            out += SetupStep("inventory", "Looking at it…", "Reading its SSH, unlock and security setup. Nothing is changed.", StepState.OPEN, canSkip = false)
        } else if (sc?.phase == ScanPhase.UNSUPPORTED) {
            out += SetupStep("inventory", "The detailed check isn't published yet", sc.message, StepState.DONE)
        } else {
            // A failed scan's message is put in front of the usual description.
            val failed = sc?.takeIf { it.phase == ScanPhase.FAILED }?.message
            out += SetupStep(
                "inventory", "Look at what it has",
                ((failed?.let { "$it " } ?: "") + "A read-only look at its SSH, disk unlock and security setup, so the steps below fit this server. Nothing is changed."),
                stateOf(c, s, "inventory", false),
                actions = listOf(CheckAction("Look now") { scan(s) }),
                auto = { scanNow(s); scan[s.id]?.takeIf { it.phase == ScanPhase.FAILED }?.message },
            )
        }
    }

    // ── Its own key: one Preview does everything, it proves itself ────────────
    val keyed = s.keyFp != null
    // Only when this device keeps a key per server.
    if (c.p.device.perServerKeys) out += SetupStep(
        "ssh-key",
        if (keyed) "${Brand.name} has its own key for this server" else "Give ${Brand.name} its own key for this server",
        if (keyed)
            "Its key is in LibreVault and only in ${Brand.name}'s own key holder while it is in use, so it never sits in a file on this computer."
        else
            "A key made just for this server, kept in LibreVault. It is added next to the keys already there and tried on its own before anything depends on it. Nothing is removed.",
        stateOf(c, s, "ssh-key", keyed),
        actions = when {
            // With a key there is nothing to do; without secrets the new key has nowhere to be
            // kept, so no button is offered.
            keyed -> emptyList()
            // the new key has to go into LibreVault
            !c.secretsAvailable -> emptyList()
            else -> listOf(CheckAction("Preview") { proposeKey(s) })
        },
        risky = true,
    )

    // ── Other keys: seen here before they are ever offered for removal ────────
    // Only once the server has its own key. Nothing is taken off here: this
    // lists, you choose.
    if (c.p.device.perServerKeys && keyed) {
        // otherKeys is null until reviewOldKeys has loaded it; only a loaded, empty list turns
        // into a DONE step.
        val others = otherKeys[s.id]
        // Keys without a comment are shown by the first 18 characters of their fingerprint.
        out += if (others != null && others.isEmpty()) SetupStep(
            "ssh-old-keys", "No other keys can log in",
            "Only ${Brand.name}'s key (and its read-only status key) are allowed.", StepState.DONE,
        ) else SetupStep(
            "ssh-old-keys",
            if (others == null) "Look at the other keys that can log in"
            else "${others.size} other ${if (others.size == 1) "key" else "keys"} can log in",
            if (others == null)
                "Your old keys still work. When you are happy with ${Brand.name}'s key you can take the ones you don't use out. Nothing is removed until you tick it."
            else
                others.joinToString(", ") { it.comment.ifBlank { it.fp.take(18) } },
            stateOf(c, s, "ssh-old-keys", false),
            actions = listOf(CheckAction(if (others == null) "Look at them" else "Review them") { reviewOldKeys(s) }),
            risky = true,
        )
    }

    // ── SSH: key-only ─────────────────────────────────────────────────────────
    if (inv != null) {
        // The step appears only while the inventory reports this issue, so it goes away after the
        // next scan finds SSH key-only.
        val issue = inv.issue("ssh-hardening")
        if (issue != null) out += SetupStep(
            "ssh-hardening", "Make SSH key-only",
            issue.text.ifBlank { "SSH accepts more than keys, or allows more than ZalvoTix's standard." },
            stateOf(c, s, "ssh-hardening", false),
            actions = listOf(CheckAction("Preview") { proposeHardening(s) }),
            risky = true,
        )
    }

    // ── Unlock: has to work before you touch it ───────────────────────────────
    val hasUnlock = s.unlock != null || inv?.dropbearInstalled == true || inv?.issue("dropbear") != null
    // Exactly one unlock step is shown, in this order: add the key, then prove it at a restart,
    // then remove old keys.
    if (c.p.device.perServerKeys && hasUnlock && keyed) {
        when {
            // No unlock fingerprint is recorded yet; proposeUnlockKey sets it and marks it
            // unverified, which moves the server to the next branch.
            s.unlockKeyFp == null -> out += SetupStep(
                "unlock-key", "Add ${Brand.name}'s key to the disk unlock",
                "The unlock key is what lets you type the disk password after a restart. ${Brand.name}'s key is added next to the old one and the boot image is rebuilt. The old key stays until a real unlock has worked with the new one.",
                stateOf(c, s, "unlock-key", false),
                actions = listOf(CheckAction("Preview") { proposeUnlockKey(s) }),
                risky = true,
            )
            // Recorded but not yet proved by a real unlock.
            !s.unlockKeyVerified -> out += SetupStep(
                "unlock-verify", "Prove the new unlock key at the next restart",
                "At the next restart ${Brand.name} unlocks with the new key alone. If it isn't accepted, the old key is used instead and nothing is lost.",
                stateOf(c, s, "unlock-verify", false),
                actions = listOf(CheckAction("Restart and unlock now") { c.askRestart(s) }),
            )
            else -> {
                // proved it works. NOW the old key can go, and not before
                val size = inv?.dropbearKeys?.size ?: 0
                // With more than one unlock key, for example the old and the new one, removal is
                // offered; with one or none the step shows as DONE.
                if (size > 1) out += SetupStep(
                    "unlock-old-key", "Take the old unlock key out",
                    "The new key has unlocked this server for real. The old one can go now; the last working key can never be removed.",
                    stateOf(c, s, "unlock-old-key", false),
                    actions = listOf(CheckAction("Review them") { proposeOldUnlockKeys(s) }),
                    risky = true,
                )
                else out += SetupStep(
                    "unlock-key", "${Brand.name}'s key unlocks the disk", "Proved by a real unlock.", StepState.DONE,
                )
            }
        }
    }

    // ── Not encrypted: never wiped in place ───────────────────────────────────
    if (inv?.encrypted == false) out += SetupStep(
        "not-encrypted", "The disk isn't encrypted",
        "${Brand.name} never encrypts a server that is in use: that wipes the disk. To get an encrypted server, back this one up and use Set up my own server to build a new one.",
        stateOf(c, s, "not-encrypted", false), actions = emptyList(), // information, never a button
    )

    // ── Hostname ──────────────────────────────────────────────────────────────
    // Read off the server, so the step goes the moment the name is what it should be.
    inv?.hostname?.let { have ->
        val want = Encrypt.hostnameFor(s.name)
        // A name that equals want or starts with "want-" is accepted: with want "lp", "lp-ab12"
        // gives no step and "old" gives one.
        if (have != want && !have.startsWith("$want-")) out += SetupStep(
            "hostname", "Its name is $have",
            "${Brand.name} calls it ${s.name}. The standard is a name like $want. Changing the name can matter for mail, so you see exactly what is affected first.",
            stateOf(c, s, "hostname", false),
            actions = listOf(CheckAction("Preview") { proposeHostname(s, have, want) }),
            risky = true,
        )
    }

    // ── VPN devices: the peers the server reports ─────────────────────────────
    val peers = c.status[s.id]?.lp?.vpnPeers.orEmpty()
    // Peers come from the server's status report, not from the inventory.
    if (peers.isNotEmpty()) {
        // Peers are matched by public key, so a peer that was renamed but kept its key still
        // counts as known.
        val known = c.settings.vpnPeers[s.id].orEmpty().map { it.publicKey }.toSet()
        // Only peers whose key is not yet stored decide whether the import step is open.
        val fresh = peers.filter { it.publicKey !in known }
        out += if (fresh.isEmpty()) SetupStep(
            "vpn", "Its VPN devices are known to ${Brand.name}",
            "${peers.size} ${if (peers.size == 1) "device" else "devices"}: ${peers.joinToString(", ") { it.name }}.",
            StepState.DONE,
        ) else SetupStep(
            "vpn", "Import its VPN devices",
            "${fresh.size} ${if (fresh.size == 1) "device" else "devices"} on this server's private network: " +
                "${fresh.joinToString(", ") { it.name }}. Only names, addresses and public keys are read; no private key leaves the server.",
            stateOf(c, s, "vpn", false),
            actions = listOf(CheckAction("Import them") { importPeers(s) }),
            auto = { importPeers(s); null },
        )
    }

    // ── Anything else the check found that has no button yet ──────────────────
    val known = setOf("ssh-hardening", "dropbear", "crowdsec")
    // Ids with their own handling above are left out; each other issue becomes an information step
    // with no action, with id "issue-" plus its id.
    inv?.issues.orEmpty().filter { it.id !in known }.forEach { issue ->
        out += SetupStep("issue-${issue.id}", issue.text.ifBlank { issue.id },
            "Found by the check. ${Brand.name} has no button for this one yet.",
            stateOf(c, s, "issue-${issue.id}", false))
    }

    // The list order is the display order and the order setItUp searches in.
    return out
}

// ── What the steps do ───────────────────────────────────────────────────────

fun AdoptHub.proposeKey(s: Server) {
    // Confirming runs adoptKey; the lines describe it and are not checked against it here.
    propose(PendingChange(
        serverId = s.id, stepId = "ssh-key",
        title = "A key of its own for ${s.name}",
        lines = listOf(
            "${Brand.name} makes a new key just for ${s.name} and hands it to LibreVault.",
            "The key's public half is added to the server's authorised keys, next to the ones already there.",
            "Then ${Brand.name} logs in with the new key alone to prove it works. Only then is it used.",
        ),
        // Appending cannot lock you out by itself: if it fails, the key was never used
        keeps = "Every key already on the server stays. If the new key doesn't work, the line it added is taken off again and nothing has changed.",
        confirm = "Make the key and prove it",
    ) { adoptKey(s) })
}

/** Read the OTHER keys off the server, THEN hand the list to a PendingChange.
 * Two steps because the tick-list cannot exist before the keys have been seen. */
fun AdoptHub.reviewOldKeys(s: Server) {
    // The whole review runs in the controller scope because reading the keys needs a login.
    val id = s.id
    c.scope.launch {
        // loadOtherKeys returns an error text or null; an error is shown flagged as a failure and
        // nothing is proposed.
        loadOtherKeys(s)?.let { c.say(it, true); return@launch }
        // Read after loading so the list reflects the keys just fetched.
        val keys = otherKeys[id].orEmpty()
        // An empty list is reported as a message instead of a tick-list with nothing to tick.
        if (keys.isEmpty()) { c.say("No other keys can log in to ${s.name}."); return@launch }
        propose(PendingChange(
            serverId = id, stepId = "ssh-old-keys",
            title = "Old keys that can log in to ${s.name}",
            lines = listOf(
                "Tick the keys you no longer use. Each is shown by its fingerprint and its comment, never its body.",
                "A copy of the key file is kept next to it before anything is removed.",
            ),
            keeps = "${Brand.name}'s own key and its read-only status key are not in this list and are never touched. " +
                "After the removal ${Brand.name} logs in with its key alone to prove it still gets in.",
            confirm = "Remove the ticked keys",
            choices = keys.map {
                // Each choice carries the fingerprint as its id and value; keys with options are
                // marked " (limited)".
                Choice(it.fp, (it.comment.ifBlank { "No comment" }) + (if (it.options.isNotBlank()) " (limited)" else ""), it.fp)
            },
        ) { taken -> removeOldKeys(fresh(s), taken) })
    }
}

/**
 * A dry run is made first so the preview can show what the script itself reports.
 */
fun AdoptHub.proposeHardening(s: Server) {
    c.scope.launch {
        // The dry run goes to the io dispatcher and yields a result or a reason.
        val (r, why) = withContext(c.p.io) { hardeningDryRun(this@proposeHardening, fresh(s)) }
        // No result means nothing is proposed; the reason, or "No answer.", is shown as a failure.
        r ?: return@launch c.say(why ?: "No answer.", true)
        // Up to ten lines of the dry run's output come first, falling back to a fixed text when
        // none are usable.
        propose(PendingChange(
            serverId = s.id, stepId = "ssh-hardening",
            title = "Make SSH key-only on ${s.name}",
            lines = shortLines(r.out).ifEmpty { listOf("SSH's settings are rewritten to ZalvoTix's standard: keys only, no passwords, a checked config.") } +
                listOf(
                    "The script checks the new settings before using them and reloads SSH without cutting your session.",
                    "It also turns off SSH port forwarding (AllowTcpForwarding no), which stops tunnels through this server.",
                ),
            keeps = "The old sshd_config is kept next to the new one with a date in its name. The script refuses to run when no key could log in afterwards.",
            confirm = "Apply it",
        ) { hardenKeyOnly(fresh(s)) })
    }
}

/**
 * Without the public line of this server's key there is nothing to add, so the secrets status text
 * is shown instead.
 */
fun AdoptHub.proposeUnlockKey(s: Server) {
    // Returning c.say ends the function here.
    val pub = c.keys.publicLine(s) ?: return c.say(LibreVaultNeeded.line(c.secrets.status), true)
    propose(PendingChange(
        serverId = s.id, stepId = "unlock-key",
        title = "${Brand.name}'s key for the disk unlock of ${s.name}",
        lines = listOf(
            "${Brand.name}'s key is added to the unlock server (the small SSH server that runs before the disk is open), next to the key that is there.",
            "The boot image is rebuilt (about half a minute).",
            "At the next restart ${Brand.name} unlocks with the new key alone, to prove it. If it isn't accepted it falls back to the old key.",
        ),
        keeps = "The old unlock key stays until a real unlock with the new key has worked. The last working key can never be removed by ${Brand.name}.",
        confirm = "Add the key",
    ) {
        // The step runs on the io dispatcher with the public line read when the change was
        // proposed.
        val (r, why) = withContext(c.p.io) { dropbearKeyStep(this@proposeUnlockKey, fresh(s), pub) }
        // StepResult.parse reads the script's output; a null parse counts as a refusal below.
        val res = r?.let { StepResult.parse(it.out) }
        when {
            // No result: the login's own reason becomes the error.
            r == null -> why
            // On success the fingerprint is stored as unverified, which makes stepsFor show the
            // restart proof next.
            res?.ok == true -> { setServer(s.id) { it.copy(unlockKeyFp = c.keys.fingerprint(it), unlockKeyVerified = false) }; null }
            else -> "The script said no: ${res?.note?.ifBlank { "see the server's log" } ?: "see the server's log"}. Nothing was removed."
        }
    })
}

/** Offers the old unlock keys for removal once the new key has unlocked the server.
 * Never the key that unlocked it. */
fun AdoptHub.proposeOldUnlockKeys(s: Server) {
    // Without an inventory the list of unlock keys is unknown, so nothing happens.
    val inv = inventory[s.id] ?: return
    val mine = s.unlockKeyFp
    // Every key except the one recorded as this server's unlock key is offered.
    val old = inv.dropbearKeys.filter { it.fp != mine }
    // Refuses until the new key has been proved, and when there is nothing else to remove.
    if (!s.unlockKeyVerified || old.isEmpty()) return c.say("The new key has to unlock the server for real first.", true)
    propose(PendingChange(
        serverId = s.id, stepId = "unlock-old-key",
        title = "Old unlock keys on ${s.name}",
        lines = listOf("Tick the unlock keys you no longer use. The boot image is rebuilt after each."),
        keeps = "${Brand.name}'s key, which has just unlocked this server, stays. The script refuses to remove the last key.",
        confirm = "Remove the ticked keys",
        choices = old.map { Choice(it.fp, it.comment.ifBlank { "No comment" }, it.fp) },
    ) { chosen ->
        var failed: String? = null
        // Keys are removed one at a time; the first failure stops the loop and keys removed before
        // it stay removed.
        for (fp in chosen) {
            // A value that is not a SHA256 fingerprint stops the loop before any script runs with
            // it.
            if (!fpOk(fp)) { failed = "A fingerprint looked wrong."; break }
            // fresh(s) is read again for each key.
            val (r, why) = withContext(c.p.io) { removeOldUnlockKeys(this@proposeOldUnlockKeys, fresh(s), fp) }
            if (r == null) { failed = why; break }
            val res = StepResult.parse(r.out)
            // A missing or unparsed result is treated like a refusal.
            if (res?.ok != true) {
                failed = "The script refused: ${res?.note?.ifBlank { "see the server's log" } ?: "see the server's log"}."
                break
            }
        }
        // null means every ticked key was removed.
        failed
    })
}

/**
 * Mail counts when the server runs one of the listed mail apps, or runs ZalvoTix and a mail domain
 * points at it.
 */
fun AdoptHub.proposeHostname(s: Server, have: String, want: String) {
    // Mail is decided by what the server runs and by the mail domains that point at it.
    val mail = s.apps.orEmpty().any { it in setOf("stalwart", "librepost", "mailcow", "mailserver") } ||
        (s.runsZalvoTix == true && c.domains.rows().any { d -> d.mail && d.servers.any { it.id == s.id } })
    // Keep the name if it is already a variant of the standard; otherwise add a
    // short suffix taken from the old name.
    val name = when {
        // A name already of the form "want-…" is kept as it is.
        have.startsWith("$want-") -> have
        else -> "$want-" + have.takeLast(4).filter { it.isLetterOrDigit() }.ifEmpty { "1" }
    }
    // The chosen name goes through hostnameFor again, and the result is what is set and shown.
    val target = Encrypt.hostnameFor(name)
    propose(PendingChange(
        serverId = s.id, stepId = "hostname",
        title = "Rename ${s.name} to $target",
        lines = buildList {
            // Both places that are set are named so the user knows what is undone.
            add("The server's name changes from $have to $target (hostnamectl, and the 127.0.1.1 line in /etc/hosts).")
            add("It is set back the same way: the old name is $have.")
            // Mail servers also get the extra warning and must type the target name to confirm.
            if (mail)
                add("This server runs mail. Other mail servers see its name when it sends (HELO) and compare it with its reverse DNS. A changed name can make mail bounce until the reverse DNS and the mail setup say the same name.")
            else
                add("Nothing on it mentions the name by default, but check any app that was set up with $have.")
        },
        keeps = "Nothing else changes. Your logins, keys and the unlock are untouched.",
        confirm = "Change the name",
        typeToConfirm = if (mail) target else null,
    ) { withContext(c.p.io) { renameHost(s, have, target) } })
}

/** Sets the name and the 127.0.1.1 line in /etc/hosts. Returns "ok" when the
 * script ran to the end, and the last line it wrote to stderr. */
private fun AdoptHub.setHostName(s: Server, name: String): Pair<String?, String?> {
    val sdo = """set -e; SUDO=; [ "$(id -u)" = 0 ] || SUDO='sudo -n'; ${'$'}SUDO hostnamectl set-hostname '${name}'; if grep -q '^127.0.1.1' /etc/hosts; then ${'$'}SUDO sed -i 's/^127\.0\.1\.1.*/127.0.1.1 ${name}/' /etc/hosts; fi; echo LIBREADMIN_OK"""
    // A null result means the login itself failed, and its reason is passed on.
    val (r, why) = login(fresh(s), sdo)
    r ?: return null to why
    // The marker shows the script ran to the end; the read-back afterwards is
    // what proves the name.
    val out = if (r.out.contains("LIBREADMIN_OK")) "ok" else null
    // The last non-blank stderr line is returned even on success, and may be null.
    return out to r.err.lineSequence().filter { it.isNotBlank() }.lastOrNull()
}

/** Name and /etc/hosts line, read on their own so neither can be fooled by where
 * the other one happened to land in the output. */
private fun AdoptHub.readHostName(s: Server): Pair<String, String?>? {
    // The name and the hosts line go on separate labelled lines, and the final marker shows the
    // command ran to its end.
    val (r, _) = login(fresh(s), """echo "name=$(hostname)"; echo "hosts=$(grep '^127.0.1.1' /etc/hosts | head -n1)"; echo LIBREADMIN_OK""")
    if (r == null || !r.out.contains("LIBREADMIN_OK")) return null
    // A missing name line gives an empty string; a missing or blank hosts line gives null.
    return r.out.lineSequence().firstOrNull { it.startsWith("name=") }?.removePrefix("name=")?.trim().orEmpty() to
        r.out.lineSequence().firstOrNull { it.startsWith("hosts=") }?.removePrefix("hosts=")?.trim()?.ifBlank { null }
}

/** Both the name and the /etc/hosts line say [want].
 *
 * Checked with whitespace TOKENS, so `127.0.1.1 lp-10` never stands as proof
 * for `lp-1`. */
private fun AdoptHub.nameIsRight(s: Server, want: String): Boolean {
    // An unreadable server counts as not right.
    val now = readHostName(s) ?: return false
    if (now.first != want) return false
    return now.second == null || now.second!!.split(Regex("\\s+")).contains(want)
}

/** Rename, and PROVE it. On any failure the server is put back to [have], and
 * that is proved as well, and SAID. */
fun AdoptHub.renameHost(s: Server, have: String, target: String): String? {
    // Success needs both the end marker and a read-back that matches; either one failing leads to
    // the rollback.
    val (set, why) = setHostName(s, target)
    // null is the success value that the PendingChange caller expects.
    if (set != null && nameIsRight(s, target)) return null
    // What the server claims is read before the rollback, so the message reports the failed state.
    val claimed = readHostName(s)?.first
    // The rollback's own result is ignored; only the read-back below decides what is said.
    setHostName(s, have)
    val back = nameIsRight(s, have)
    val state = if (back) "It was set back to $have (checked)."
        else "It could not be set back to $have: the server now says ${readHostName(s)?.first ?: "nothing we could read"}. Check it with hostnamectl on the server."
    // Always a non-null error text, naming the claimed name and the reason when known, followed by
    // the rollback outcome.
    return "The server didn't take the new name${claimed?.let { " (it says $it)" }.orEmpty()}${why?.let { ": $it" }.orEmpty()}. $state"
}

fun AdoptHub.importPeers(s: Server) {
    // With no status or no peer list nothing is changed.
    val peers = c.status[s.id]?.lp?.vpnPeers ?: return
    // Adding the pair replaces any list stored for this server with every peer reported now.
    c.updateSettings(c.settings.copy(vpnPeers = c.settings.vpnPeers + (s.id to peers)))
    c.say("${peers.size} VPN ${if (peers.size == 1) "device" else "devices"} from ${s.name} are now in ${Brand.name}.")
}

// ── "Set it up for me" ─────────────────────────────────────────────────────

fun AdoptHub.setItUp(s: Server) {
    // auto holds one summary, so while any run is RUNNING a second call returns at once.
    if (auto?.phase == AutoPhase.RUNNING) return
    // The phase is set before launching, so a call made before the coroutine starts is already
    // refused.
    auto = AutoSummary(s.id, emptyList(), emptyList(), emptyList()).also { it.phase = AutoPhase.RUNNING }
    c.scope.launch {
        val done = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, String>>()
        // At most eight rounds, and a step that was tried is not asked again.
        val tried = hashSetOf<String>()
        // Without the inventory the list cannot offer the steps that need it.
        if (inventory[s.id] == null) scanNow(fresh(s))
        // Each round looks at the step list again, because an earlier step's result can add or
        // remove steps.
        repeat(8) {
            // Takes the first open step that has an auto action, is not risky and has not been
            // tried; when none is left, return@repeat ends only this round, and later rounds look
            // again and find nothing.
            val step = c.setup.view(fresh(s)).open.firstOrNull { it.auto != null && !it.risky && it.id !in tried } ?: return@repeat
            // Marked as tried before it runs, so a step that fails or throws is not picked again.
            tried += step.id
            // An exception becomes an error text naming only its class.
            val err = try { step.auto!!() } catch (e: Exception) { "Something went wrong (${e::class.simpleName})." }
            // A null result counts as done; any text is recorded as that step's failure.
            if (err == null) done += step.title else failed += step.title to err
        }
        // What is left is either for you or waiting on you.
        val left = c.setup.view(fresh(s)).open
            .filter { it.id !in tried || it.risky }.map { it.title }
        // The new summary object replaces the RUNNING one, which lets setItUp run again.
        auto = AutoSummary(s.id, done, failed, left).also { it.phase = AutoPhase.DONE }
        // A last check runs after the summary is stored.
        c.check(fresh(s))
    }
}
