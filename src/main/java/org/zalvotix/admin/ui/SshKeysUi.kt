/*
 * Builds the SSH-key screens for one server: it turns the stored key facts into labelled KeyLine
 * rows, draws them as tappable rows, and offers sheets to add, name or describe keys, plus a "More
 * settings" card and an access list. linesOf is the core. It reads c.settings.keyFacts for the
 * server and key records from c.settings.keys, and ranks each fingerprint against this device, the
 * server and unlock keys, enrolled devices, known device keys and c.keyRec roles. sshKeyView and
 * SshKeysContent each call linesOf on every composition. Sheets open and close through remembered
 * state keyed on s.id, so nothing carries over to another server. Work that reaches the server
 * runs in c.scope coroutines, and each of those calls returns a message string that is shown as an
 * error.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoleOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.SudoGrant
import org.zalvotix.admin.health.SudoGrantState
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.SshMode

/**
 * Label text for a key the user added on this PC.
 */
const val THIS_PC_LABEL = "On this PC · added by you"

/**
 * Only a device kind of exactly "android" counts as a phone, and every other kind reads as
 * "computer". The result goes into labels such as "This phone" or "On this computer".
 */
fun here(c: Controller) = if (c.p.device.kind == "android") "phone" else "computer"

// Setup is offered when this device can run SSH, has not listed its own key and is not enrolled or a member.
fun sshKeyView(c: Controller, s: Server): SshKeyView {
    // The full row list is built here only to check whether this device's own key is already
    // listed and to return the row names.
    val lines = linesOf(c, s)
    val onThisDeviceListed = lines.any { it.you }
    // The middle clause is false only when no key facts are stored and the last SSH check is
    // missing or OK, because readFailed needs the facts to be null. For example, no facts plus
    // sshMode FAILED gives true, while no facts plus sshMode OK gives false and no setup. A null
    // paired counts as not a member.
    val showSetup = c.p.device.canRunSsh &&
        (c.settings.keyFacts[s.id] != null || readFailed(c, s)) &&
        !onThisDeviceListed && !c.enroll.enrolledOn(s) && s.paired?.isMember != true
    // The first argument is the setup flag that SshKeysContent reads as offer, and the second is
    // one name per row.
    return SshKeyView(showSetup, lines.map { it.name })
}

// True when no key facts are stored and the last SSH check did not succeed.
fun readFailed(c: Controller, s: Server): Boolean =
    c.settings.keyFacts[s.id] == null && c.sshMode[s.id].let { it != null && it != SshMode.OK }

/**
 * Gives one summary line of this device's access to the server, or null when nothing is known yet.
 */
fun keysLine(c: Controller, s: Server): String? {
    val paired = s.paired
    val reachable = c.sshMode[s.id] == SshMode.OK
    // It returns null only when there is no pairing, SSH is not OK and no server key fingerprint
    // is stored. Any one of the three is enough to show the line.
    if (paired == null && !reachable && s.keyFp == null) return null
    // Each access part becomes its name, a tick or cross, and an optional note in brackets. For
    // example, two parts give "This computer: Sign in ✓ · Admin (root) ✗ (note)".
    val parts = NeedsYou.access(c, s).map { a ->
        "${a.name} ${if (a.ok) "✓" else "✗"}${a.note?.let { " ($it)" } ?: ""}"
    }
    // The parts are joined with " · " after a prefix that names this phone or computer.
    return "This ${here(c)}: " + parts.joinToString(" · ")
}

/** One line per key found on server [s], labelled by what the key is and who holds it. */
private fun linesOf(c: Controller, s: Server): List<KeyLine> {
    // Without stored facts for this server there are no rows at all. sshKeyView and SshKeysContent
    // then see an empty list and a zero count.
    val facts = c.settings.keyFacts[s.id] ?: return emptyList()
    // Key records indexed by fingerprint. If two records share a fingerprint, associateBy keeps
    // the last one.
    val reg = c.settings.keys.associateBy { it.fp }
    // A blank own fingerprint is treated as none, so a blank fingerprint in the facts can never be
    // taken for this device's key.
    val me = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
    val where = "In LibreVault"
    val roles = c.keyRec.roles(s)
    val now = c.p.now()
    // Fingerprints from every entry of the facts map are flattened and de-duplicated, so a key
    // listed twice shows once. The when below takes the first branch that matches, so its order is
    // the priority. For example, a fingerprint that is both the server key and an enrolled
    // device's key shows as the Server Key. A second pass then adds a line to rows whose record
    // comment or raw label passes the KeyOrigins check.
    return facts.keys.values.flatten().distinct().map { fp ->
        val r = reg[fp]
        // A fingerprint with no role falls through every role branch to the unknown-key row at the
        // end.
        val view = roles[fp] ?: KeyRoleOf(KeyRole.UNKNOWN)
        // Only the first enrolled device with this fingerprint is used.
        val dev = c.settings.enrolled.firstOrNull { it.sshFp == fp }
        val yours = "Yours" to Lp.green
        val custom = r?.name?.takeUnless { it.isBlank() }
        val note = r?.note?.takeUnless { it.isBlank() }
        val thisDev = "This ${here(c)}"
        val vaultIn = "LibreVault"
        val known = c.deviceKeys.of(fp)
        when {
            // This device's own key.
            fp == me -> KeyLine(fp, if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor, custom ?: thisDev,
                true, note ?: "On this ${here(c)}", false, false, false,
                tag = null, rec = r, belongs = thisDev,
                purpose = "Signing in to ${s.name} from here", held = thisDev)
            // The shared server key is held in the vault and belongs to every device. The user's
            // own name and note, when not blank, override the default title and subtitle.
            fp == s.keyFp -> KeyLine(fp, LpIcons.shield, custom ?: "Server Key",
                false, note ?: "Shared \u00b7 $where", true, false, false,
                rec = r, belongs = "All your devices",
                purpose = "Signing in to ${s.name} from any of your devices", held = vaultIn)
            // The disk-unlock key is also held in the vault. Its default subtitle explains that it
            // opens the disk at start-up.
            fp == s.unlockKeyFp -> KeyLine(fp, LpIcons.unlock, custom ?: "Disk-Unlock Key",
                false, note ?: "Opens the disk at start-up", false, false, false,
                rec = r, belongs = "All your devices",
                purpose = "Opening the encrypted disk at start-up",
                held = vaultIn)
            // One of your enrolled devices.
            dev != null -> KeyLine(fp,
                if (dev.platform.contains("android", true) || dev.platform.contains("phone", true)) LpIcons.phone else LpIcons.monitor,
                custom ?: dev.name, false, note ?: "Its own ${Brand.name} key \u00b7 $where", false, true, false,
                tag = yours, rec = r, device = dev.name, belongs = dev.name,
                purpose = "Signing in to ${s.name} from ${dev.name}", held = dev.name)
            // A device key known from elsewhere.
            known != null -> {
                // The wording depends on where the device key came from, and any other source gets
                // the generic wording about this app's own key.
                val how = when (known.source) {
                    "backup" -> "paired with an invite"; "zalvotix" -> "its own ${Brand.name} key"; else -> "this app's own key" }
                // The phone icon is chosen when the device name contains "phone" or "android" in
                // any case. This key is marked as yours only when known.owner is set.
                KeyLine(fp, if (known.name.contains("phone", true) || known.name.contains("android", true)) LpIcons.phone else LpIcons.monitor, custom ?: known.name,
                    false, note ?: "${known.who} \u00b7 $how", false, true, false,
                    tag = if (known.owner) yours else null, rec = r, device = known.name,
                    belongs = "${known.name} \u00b7 ${known.who}", purpose = "Signing in to ${s.name} from ${known.name}",
                    held = "On ${known.name}", rawLabel = r?.comment?.takeUnless { it.isBlank() })
            }
            // A key with the OWN role: its title, owner and holder come from KeyOrigins, which
            // reads the record comment, or an empty string when there is no record.
            view.role == KeyRole.OWN -> {
                val vault = "LibreVault"
                // The origin is resolved against this server, every server the controller knows
                // and the enrolled devices. A null result means the origin could not be worked
                // out.
                val origin = org.zalvotix.admin.bank.KeyOrigins.of(
                    r?.comment ?: "", s, c.servers.toList(), c.settings.enrolled)
                // The origin's purpose is used both as the default subtitle and as the purpose
                // field.
                val purpose = origin?.purpose ?: "Logging in to ${s.name}"
                // Title fallback order: the user's name, the origin title, the role's device with
                // the brand in brackets, and finally UNKNOWN_TITLE.
                KeyLine(fp, LpIcons.shield, custom ?: origin?.title ?: view.device?.let { "$it (${Brand.name})" }
                        ?: org.zalvotix.admin.bank.KeyOrigins.UNKNOWN_TITLE,
                    false, note ?: purpose, false, true, false,
                    tag = null, rec = r,
                    belongs = origin?.belongsTo ?: view.device ?: "An install ${Brand.name} doesn't know",
                    purpose = purpose,
                    held = when {
                        // The holder depends on the origin: an origin on this same server means
                        // the vault, another server or a device gives "On <name>", and anything
                        // else is "Unknown".
                        origin == null -> "Unknown"
                        origin.server != null && origin.server.id == s.id -> vault
                        origin.server != null -> "On ${origin.server.name}"
                        origin.device != null -> "On ${origin.device.name}"
                        else -> "Unknown" },
                    rawLabel = r?.comment?.takeUnless { it.isBlank() })
            }
            // A NOT_NEEDED key is either an old server key, with fixed wording, or a key the named
            // device no longer needs because it already has its own key here.
            view.role == KeyRole.NOT_NEEDED -> KeyLine(fp, LpIcons.key,
                (if (view.old) "Old Server Key" else org.zalvotix.admin.bank.KeyRoles.displayName(r, view)),
                false,
                (if (view.old) "Old: removes itself" else "Not needed: ${view.device ?: "that device"} already has a ${Brand.name} key here"),
                false, true, false,
                role = KeyRole.NOT_NEEDED, rec = r, device = view.device,
                rawLabel = r?.comment?.takeUnless { it.isBlank() })
            view.role == KeyRole.YOURS -> {
                // Only a positive expiry counts, so a value of 0 or less means the key is not
                // temporary.
                val expiry = r?.expiresAt?.takeIf { it > 0L }
                // Subtitle fallback order: the user's note, the time left until expiry, the
                // on-this-PC label, "Named by you" with the day it was added, the role's device,
                // and finally "Yours".
                val why = r?.note?.takeUnless { it.isBlank() }
                    ?: when {
                        expiry != null -> org.zalvotix.admin.bank.KeyRoles.tempWords(expiry, now)
                        onThisPc(c, r) -> "On this PC \u00b7 added by you"
                        // The added day is appended only when addedAt is positive. For example, a
                        // named key with addedAt 0 reads just "Named by you".
                        r?.name?.isNotBlank() == true -> "Named by you" +
                            (r?.addedAt?.takeIf { it > 0L }?.let { " \u00b7 added ${org.zalvotix.admin.bank.KeyRoles.day(it)}" } ?: "")
                        else -> view.device?.let { "On $it" } ?: "Yours" }
                // A temporary key carries a green "Temporary" tag in place of the usual "Yours"
                // tag.
                val tag: Pair<String, androidx.compose.ui.graphics.Color>? =
                    if (expiry != null) ("Temporary" to Lp.green) else yours
                // The title comes from KeyRoles.displayName. The purpose is the record's purpose
                // when not blank, otherwise logging in to this server.
                KeyLine(fp, LpIcons.key, org.zalvotix.admin.bank.KeyRoles.displayName(r, view),
                    false, why, false, true, false,
                    role = KeyRole.YOURS, tag = tag, rec = r, device = view.device, belongs = view.device ?: "You",
                    purpose = r?.purpose?.takeUnless { it.isBlank() } ?: "Logging in to ${s.name}", held = view.device?.let { "On $it" } ?: "Unknown",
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

/**
 * Shows a key's role. Green check-mark = fine, amber alert = unknown, the key's own [icon]
 * in muted colour = not needed.
 */
@Composable
private fun KeyMark(role: KeyRole, icon: androidx.compose.ui.graphics.vector.ImageVector) {
    // Only UNKNOWN and NOT_NEEDED get their own badges, and every other role shows the green
    // check.
    when (role) {
        // Unknown keys get an amber alert badge of the same 40 dp size.
        KeyRole.UNKNOWN -> IconBadge(LpIcons.alert, Lp.amber, size = 40.dp)
        // Keys that are not needed keep their own icon but in the muted colour.
        KeyRole.NOT_NEEDED -> IconBadge(icon, Lp.muted, size = 40.dp)
        else -> Box(
            Modifier.size(40.dp).clip(CircleShape).background(Lp.green),
            contentAlignment = Alignment.Center,
        ) {
            // A white check on the green circle, with "Fine" as its accessibility description.
            Icon(LpIcons.check, contentDescription = "Fine", tint = Color.White,
                modifier = Modifier.size(22.dp))
        }
    }
}

/**
 * One key row in the list: role badge plus the key's static metadata.
 */
@Composable
internal fun KeyRowBox(k: KeyLine, onOpen: () -> Unit) {
    // Rows for keys that are not needed are drawn at 60% opacity. The whole rounded row is one
    // button whose click label names the key.
    EntryBox(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .alpha(if (k.role == KeyRole.NOT_NEEDED) 0.6f else 1f)
            .clickable(role = androidx.compose.ui.semantics.Role.Button, onClickLabel = "Open ${k.name}", onClick = onOpen),
    ) {
        RowLayout(
            false,
            true,
            { KeyMark(k.role, k.icon) },
            {
                // The facts line always holds the algorithm and fingerprint, and holds the bits
                // and comment only when they are not empty. For example, type ssh-rsa with 4096
                // bits and no comment gives "ssh-rsa •4096 bits •fp <fp>".
                val tags = buildList {
                    add(k.algorithm)
                    if (k.bits.isNotEmpty()) add("${k.bits} bits")
                    if (k.comment.isNotEmpty()) add(k.comment)
                    add("fp ${k.fingerprint}")
                    if (k.role == KeyRole.NOT_NEEDED) add("decorative")
                }.joinToString(" •").replace("\$", "")
                EntryTitle(k.name)
                // The key's colour tag, if it has one, is drawn under the facts line.
                EntryMeta(tags, content = { KeyMetaTags(k) })
            },
            { Icon(LpIcons.chevron, contentDescription = null, tint = Lp.muted) },
        )
    }
}

/**
 * Name (and optionally describe) a key. Two modes, same sheet:
 *  • [adopt] = true — adopts the key with a name, a note and an optional time limit.
 *  • [adopt] = false — renames/describes one already managed.
 * [autoName]: leaving the started name unchanged saves an empty name, so the built name is kept.
 */
@Composable fun KeyNameSheet(
    c: Controller, fp: String, startName: String, startNote: String, serverName: String,
    adopt: Boolean,
    autoName: Boolean = false,
    close: () -> Unit,
) {
    // These states are remembered without keys, so edits survive recomposition while the sheet
    // stays open.
    val name = remember { mutableStateOf(startName) }
    val note = remember { mutableStateOf(startNote) }
    // Temporary grant: only asked when ADOPTING (renaming keeps whatever it already is).
    val temporary = remember { mutableStateOf(false) }
    // The default limit is 7 days. It is used only when the time-limit toggle is on.
    val days = remember { mutableStateOf(7) }
    LpSheet(if (adopt) "Name this key" else "Name and note", serverName, close, icon = LpIcons.key) {
        // Typed or pasted text is cut to 60 characters for the name, and to 160 for the note on
        // the next line.
        LpField("What is it?", name.value, onChange = { name.value = it.take(60) }, placeholder = "e.g. Claude's access on my PC",
            leading = LpIcons.edit)
        LpField("Note (optional)", note.value, onChange = { note.value = it.take(160) }, placeholder = "What it is for", leading = LpIcons.notes)
        // The time limit is offered only when adopting. Renaming leaves any existing limit as it
        // is.
        if (adopt) {
            PageCard(LpIcons.clock, "How long") {
                ToggleRow("Limit how long this works", "It expires itself — we remove it from the server.", temporary.value, { temporary.value = it })
                if (temporary.value) {
                    // The slider runs from 1 to 60 days and toInt truncates, so 7.9 becomes 7. The
                    // label uses "day" for exactly 1.
                    LpSlider("Works for ${days.value} ${if (days.value == 1) "day" else "days"}",
                        days.value.toFloat(), 1f..60f, onChange = { days.value = it.toInt() })
                }
            }
        }
        // Adopting passes the number of days, or 0 when the limit is off. For example, the toggle
        // on at 14 days calls adopt with 14. The button is enabled only while the name is not
        // blank.
        PillButton("Save", LpIcons.check, onClick = {
            if (adopt) c.keyRec.adopt(fp, name.value.ifBlank { "My key" }, note.value, if (temporary.value) days.value else 0)
            else {
                // Auto-named key whose name was left unchanged = keep auto-ness (empty name); otherwise save what's shown.
                val n = if (autoName && name.value.trim() == startName) "" else name.value.ifBlank { startName }
                // An empty n asks for the built name to be kept. Otherwise the shown name, or
                // startName when the field is blank, is saved with the note.
                c.keyRec.describe(fp, n, note.value)
            }
            close()
        }, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
            enabled = name.value.isNotBlank())
        // A short closing fact under the Save button.
        Fact("Saved, so the app knows it", LpIcons.shield)
    }
}

/** An entry box wrapped in a card. */
@Composable private fun EntryBoxCard(content: @Composable ColumnScope.() -> Unit) {
    // EntryBox is used with its default arguments inside an LpCard.
    LpCard { EntryBox(content = content) }
}

/* ── Add a key ─────────────────────────────────────────────────────────── */

@Composable
private fun AddKeySheet(c: Controller, s: Server, close: () -> Unit) {
    // The page is a plain string, and any value other than "pick" or "make" shows the paste page.
    var page by remember { mutableStateOf("pick") }        // pick | make | paste
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Ends a request: no message closes the sheet, a message is shown.
    val done: (String?) -> Unit = { r ->
        busy = false
        if (r == null) close() else error = r
    }

    // Keys already known to be on this server.
    val facts = c.settings.keyFacts[s.id]
    val onServer =
        facts?.keys?.values?.flatten()?.toSet() ?: emptySet()

    // A back action exists only on the sub-pages, and it also clears any error. On the pick page
    // null is passed, so the sheet gets no back action.
    val back: (() -> Unit)? = if (page != "pick") {
        { page = "pick"; error = null }
    } else null
    LpSheet(
        title = "Add a key", sub = null, onClose = close, onBack = back,
        icon = LpIcons.plus,
    ) {
        when (page) {
            "pick" -> {
                // Opens the page that makes a new key held in the vault.
                AddRow(LpIcons.key, "Make a new key", "Handed to LibreVault") {
                    page = "make"
                }
                // Opens the page where an existing public key is pasted.
                AddRow(LpIcons.notes, "Paste a public key", "From another computer") {
                    page = "paste"
                }
            }
            "make" -> {
                // The name is sent trimmed, and the button stays disabled while the name is blank.
                LpField("What is it for?", value = name, onChange = { name = it },
                    placeholder = "e.g. Laptop", leading = LpIcons.edit)
                error?.let {
                    NoteLine(it, color = Lp.red, icon = LpIcons.warn)
                }
                // A click sets busy and clears the old error before launching. done then clears
                // busy, and a null result closes the sheet while a string is shown as the error.
                PillButton(
                    text = if (busy) "Making…" else "Make the key",
                    icon = LpIcons.key,
                    style = PillStyle.POSITIVE,
                    enabled = name.isNotBlank(),
                    busy = busy,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        busy = true; error = null
                        c.scope.launch {
                            // makeKey returns null on success, otherwise a message for the user.
                            done(c.bank.makeKey(s, name.trim()))
                        }
                    })
            }
            else -> {
                // The pasted text is trimmed before it is sent, so leading or trailing blank lines
                // do not reach addKeyLine.
                LpField("Public key", value = text, onChange = { text = it },
                    placeholder = "ssh-ed25519 AAAA… name", minLines = 3, leading = LpIcons.notes)
                error?.let {
                    NoteLine(it, color = Lp.red, icon = LpIcons.warn)
                }
                PillButton(
                    text = if (busy) "Adding…" else "Add the key",
                    icon = LpIcons.plus,
                    style = PillStyle.POSITIVE,
                    enabled = text.isNotBlank(),
                    busy = busy,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        busy = true; error = null
                        c.scope.launch {
                            // Same flow as making a key: a null result closes the sheet, and any
                            // other result is shown above the button.
                            done(c.bank.addKeyLine(s, text.trim()))
                        }
                    })
            }
        }
    }
}

// A tappable row that adds an entry: an icon, a title and a line of text.
@Composable
private fun AddRow(icon: ImageVector, title: String, line: String, onClick: () -> Unit) {
    // The whole rounded row is clickable as a button.
    EntryBox(
        false,
        Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick, role = Role.Button),
        false,
    ) {
        // The leading slot holds a cyan icon badge followed by a 12 dp gap.
        RowLayout(
            false,
            true,
            icon = {
                IconBadge(icon, Lp.cyan, 36.dp)
                Spacer(Modifier.width(12.dp))
            },
            lines = {
                Column(modifier = Modifier.weight(1f)) {
                    // The title is semibold in the strong colour.
                    Text(title, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                    // The second line is limited to one line and ends with an ellipsis when too
                    // long.
                    Text(line, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            },
            chip = {
                Icon(LpIcons.add, contentDescription = null, modifier = Modifier.size(20.dp), tint = Lp.cyanBright)
            },
        )
    }
}

// A tappable settings line: an icon, a title, a subtitle and a trailing arrow.
@Composable
private fun SettingLine(
    first: Boolean,
    icon: ImageVector,
    title: String,
    sub: String,
    tint: Color = Lp.cyan,
    onClick: () -> Unit,
) {
    // first is passed straight to EntryBox, and the click label names the setting.
    EntryBox(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClickLabel = "Open $title", onClick = onClick, role = Role.Button),
        first = first,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, tint, 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Title and subtitle may each wrap to two lines.
                Text(title, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold), maxLines = 2)
                Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.muted, maxLines = 2)
            }
            // A trailing arrow, hidden from accessibility with a null description.
            Icon(LpIcons.arrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}

/**
 * "More settings": one row per setting (admin password, names, connection,
 * history), each opening its own sheet. The card shows only once one of its
 * rows has something to show.
 */
@Composable
fun MoreSettingsCard(c: Controller, s: Server) {
    // Names the open sheet ("sudo", "names", "conn" or "old"), or null when none is open. Because
    // it is keyed on s.id, switching servers closes it.
    val sheet = remember(s.id) { mutableStateOf<String?>(null) }

    // Sudo states drive the "admin commands without a password" row.
    val sud = c.sudo
    // The sudo state is loaded once per server id, and only when SSH is available. Recomposing
    // does not load it again.
    LaunchedEffect(s.id) { if (c.hasSsh(s)) sud.load(s) }
    // Holds the loaded sudo state despite its name. It is null without SSH or before a load
    // finishes.
    val unknown = if (c.hasSsh(s)) sud.state(s) else null

    // The admin-password row is hidden without SSH, until a sudo state is loaded, for root logins,
    // and for Unknown states whose reason starts with "ZalvoTix is not".
    val hasSudo = c.hasSsh(s) && unknown != null && unknown !is SudoGrantState.Root &&
        !(unknown is SudoGrantState.Unknown && unknown.why.startsWith("ZalvoTix is not"))

    // The default time zone's offset in milliseconds at the current time, which SudoGrant.line
    // uses to word times.
    val offsetMs = TimeZone.getDefault()
        .getOffset(c.p.now().toLong()).toLong()
    // Uses the server's SSH names, or its alias as a single name when there are none, and drops
    // old names.
    val shownNames = (s.sshNames.ifEmpty {
        listOfNotNull(s.sshAlias?.let { SshName(it, "yours") })
    }).filter { !it.old }
    // The names row also needs the names service to be available.
    val hasNames = c.sshNames.available && shownNames.isNotEmpty()

    // Connection: port, address, and any registered private-network devices.
    val target = Commands.sshTarget(s, c.hosts)
    // Where the disk is unlocked, if anywhere. Together with the SSH target and private-network
    // peers, it decides whether the connection row shows.
    val unlockAt = Commands.unlockTarget(s, c.hosts)
    // Peers come from the last status report and are empty when there is none.
    val peers = c.status[s.id]?.lp?.vpnPeers.orEmpty()
    val hasConn = target != null || unlockAt != null || peers.isNotEmpty()

    val old = c.users.history(s)
    val hasOld = old.isNotEmpty()

    // With no row to show, nothing is drawn: neither the card nor any sheet.
    if (!hasSudo && !hasNames && !hasConn && !hasOld) return

    // Closing any sheet clears the shared state.
    fun close() { sheet.value = null }

    LpCard {
        CardTitle(LpIcons.sliders, "More settings", "Admin password, names, connection, history")
        VSpace(10)
        // Only the first row drawn gets first = true, whichever rows are shown.
        var first = true
        // True for the first row only.
        fun f() = first.also { first = false }
        // The subtitle is SudoGrant's wording for the loaded state.
        if (hasSudo) {
            SettingLine(f(), LpIcons.lock, "Admin commands without a password",
                SudoGrant.line(unknown, c.p.now(), offsetMs),
                onClick = { sheet.value = "sudo" })
        }
        if (hasNames) {
            // Shows at most two names. For example, a, b, c and d read "a, b and 2 more".
            val names = shownNames.take(2).joinToString(", ") { it.name } +
                if (shownNames.size > 2) " and ${shownNames.size - 2} more" else ""
            SettingLine(f(), LpIcons.terminal, "SSH names", names, onClick = { sheet.value = "names" })
        }
        if (hasConn) {
            // The parts are "Private network" (when there are peers or isPrivateAddress accepts
            // the target host), "port N", and a device count when there are peers. For example,
            // peers plus port 2222 give "Private network · port 2222 · <count>". No parts at all
            // reads "SSH and disk unlock".
            val value = listOfNotNull(
                if (peers.isNotEmpty()) "Private network"
                else if (target?.first?.let { Commands.isPrivateAddress(it) } == true)
                    "Private network" else null,
                target?.let { "port ${it.second}" },
                if (peers.isNotEmpty()) plural(peers.size, "device") else null,
            ).joinToString(" · ").ifBlank { "SSH and disk unlock" }
            SettingLine(f(), LpIcons.terminal, "Connection", value, onClick = { sheet.value = "conn" })
        }
        if (hasOld) {
            // The subtitle counts the old keys in the history.
            SettingLine(f(), LpIcons.clock, "No longer active",
                plural(old.size, "old key") + " removed",
                onClick = { sheet.value = "old" })
        }
    }

    // Sheet contents are drawn with LocalFlatCards set to true.
    CompositionLocalProvider(LocalFlatCards provides true) {
        // At most one sheet is open at a time. The history sheet puts a chosen key back in a
        // coroutine.
        when (sheet.value) {
            "sudo" -> LpSheet("Admin commands without a password", s.name, { close() },
                icon = LpIcons.lock) { sudoSheetContent(c, s) }
            "names" -> LpSheet("SSH names", s.name, { close() },
                icon = LpIcons.terminal) { namesSheetContent(c, s) }
            "conn" -> LpSheet("Connection", s.name, { close() },
                icon = LpIcons.terminal) { ConnectionCard(c, s) }
            "old" -> LpSheet("No longer active", s.name, { close() },
                icon = LpIcons.clock) { HistoryRows(c, old) { h -> c.scope.launch { putBackKeyHistory(c, h) } } }
        }
    }
}

/** Title, explanation and icon for the kind of access a key gives. */
fun accessLook(c: Controller, key: String): AccessLook = when (key) {
    "root" -> AccessLook("Admin (root)", "Lets it fix and update things as the admin", LpIcons.wrench)
    "login" -> AccessLook("Sign in", "Lets this ${here(c)} log in to the server", LpIcons.user)
    "unlockkey" -> AccessLook("Reach the locked screen",
        "After a restart, gets this ${here(c)} to the disk's lock screen", LpIcons.unlock)
    else -> AccessLook("Disk encryption password",
        "Unlocks the disk there, so the server can start", LpIcons.key)
}

// Draws the access list: a strip of status bars above one entry per access part,
// each with its icon, title, status and action.
@Composable
fun AccessList(
    c: Controller,
    s: Server,
    parts: List<AccessPart>,
    allReady: Boolean,
    fix: (AccessPart) -> Unit,
    open: (AccessPart) -> Unit,
) {
    // An empty list draws nothing, not even the strip.
    if (parts.isEmpty()) return
    // One equal-width 6 dp bar per part, so the strip shows at a glance how many parts are ready.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (p in parts) {
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        when {
                            // Green when ready, faint at 25% while the state is not known,
                            // otherwise amber at 35%.
                            p.ok -> Lp.green
                            !p.known -> Lp.faint.copy(0.25f)
                            else -> Lp.amber.copy(0.35f)
                        },
                    ),
            )
        }
    }
    for (part in parts) {
        val look = accessLook(c, part.key)
        val tint = when {
            part.ok -> Lp.green
            !part.known -> Lp.faint
            else -> Lp.amber
        }
        // The row is tagged through accessProbe with its title, and a click opens that part.
        EntryBox(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .accessProbe(look.title)
                .clickable(onClickLabel = "Open ${look.title}", role = Role.Button) { open(part) },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge turns amber only for a part that is known and not ready.
                IconBadge(look.icon, if (part.ok || !part.known) Lp.cyan else Lp.amber, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        look.title,
                        style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.Bold),
                        maxLines = 2,
                    )
                    Text(look.why, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                    // The status line depends on the part. Unknown parts show a waiting text,
                    // known parts that are not ready show their note or a default, and ready parts
                    // show a lock line only while not all parts are ready. Once all are ready, no
                    // status line appears.
                    when {
                        !part.ok && !part.known ->
                            Text(
                                if (part.key == "diskpw") "Waiting for LibreVault…" else "Checking…",
                                color = Lp.faint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        !part.ok ->
                            Text(
                                part.note?.replaceFirstChar { it.uppercase() }
                                    ?: if (part.key == "diskpw") "Not in LibreVault yet" else "Not set up yet",
                                color = Lp.amber,
                                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                            )
                        !allReady ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(LpIcons.lock, null, Modifier.size(12.dp), tint = Lp.faint)
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    if (part.key == "diskpw") "In LibreVault" else "Key in your vault",
                                    color = Lp.faint,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                    }
                }
                // Ready parts end with a green check. Known parts that are not ready get an Add or
                // Fix button only for "diskpw" or when there is no note, so a part with a note
                // gets no button.
                if (part.ok) {
                    Box(
                        Modifier.size(26.dp).clip(CircleShape).background(Lp.green),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(LpIcons.check, "Ready", Modifier.size(16.dp), tint = Color.White)
                    }
                } else if (part.known && (part.key == "diskpw" || part.note == null)) {
                    Spacer(Modifier.width(8.dp))
                    PillButton(
                        text = if (part.key == "diskpw") "Add" else "Fix",
                        icon = if (part.key == "diskpw") LpIcons.plus else LpIcons.wrench,
                        onClick = { fix(part) },
                        modifier = Modifier,
                        style = PillStyle.PRIMARY,
                        compact = true,
                    )
                }
            }
        }
    }
}

/** The SSH names sheet: one row per name the settings line lists, each editable in place; a
 *  failed rename or removal shows above them. */
@Composable
private fun ColumnScope.namesSheetContent(c: Controller, s: Server) {
    // Edit text, the name being edited and the error are shared by every row and reset when the
    // server changes.
    val editText = remember(s.id) { mutableStateOf("") }
    val editing = remember(s.id) { mutableStateOf<String?>(null) }
    val error = remember(s.id) { mutableStateOf<String?>(null) }
    // The same names as on the settings line: the alias alone when there are no SSH names, and
    // never the old ones.
    val names = s.sshNames.ifEmpty {
        listOfNotNull(s.sshAlias?.let { SshName(it, "yours") })
    }.filter { !it.old }
    // A failed rename or removal shows once above the whole card.
    error.value?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    LpCard {
        // Only the first row is flagged as first, and each row is built by SshNameRowContent with
        // the shared state and the names service.
        names.forEachIndexed { i, n ->
            EntryBox(i == 0) { SshNameRowContent(n, editText, editing, error, c.sshNames, s)(this) }
        }
    }
}

// A key row's static facts, read from the key's record when it has one, else from its line.
private val KeyLine.algorithm: String get() = rec?.type ?: line.substringBefore(' ')
/**
 * Empty when there is no record or the record has no bit count, so KeyRowBox leaves the bits out.
 */
private val KeyLine.bits: String get() = rec?.bits?.toString().orEmpty()
/**
 * Empty without a record, so the comment is left out of the facts line.
 */
private val KeyLine.comment: String get() = rec?.comment.orEmpty()
private val KeyLine.fingerprint: String get() = fp

/** The meta line under an entry's title: the facts as one quiet line, then [content]. */
@Composable
private fun EntryMeta(text: String, content: @Composable () -> Unit) {
    // The facts line is kept to one line and cut with an ellipsis.
    Text(text, color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    content()
}

/** The key's own tag, in its colour, when it has one. */
@Composable
private fun KeyMetaTags(k: KeyLine) {
    // Draws nothing when the key has no tag.
    k.tag?.let { TagLine(listOf(it)) }
}

/** The admin-password sheet: the state as the settings line reads it, a grant for each length
 *  (with the login's password while the server asks for one), and taking a timed grant back. */
@Composable
private fun ColumnScope.sudoSheetContent(c: Controller, s: Server) {
    // The sudo hub holds state, busy flags and errors per server.
    val hub = c.sudo
    val st = hub.state(s)
    // Only an explicit true counts as busy, so a missing entry leaves the buttons enabled.
    val busy = hub.busy[s.id] == true
    val password = remember(s.id) { mutableStateOf("") }
    // Uses the same time-zone offset as the settings line, so both word times alike.
    val offsetMs = TimeZone.getDefault().getOffset(c.p.now().toLong()).toLong()
    LpCard {
        CardTitle(LpIcons.lock, "Admin commands", SudoGrant.line(st, c.p.now(), offsetMs))
        // The last error for this server, if any, shows under the title.
        hub.errors[s.id]?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        // turnOn sends the password only while the last state read says one is needed.
        if (st == SudoGrantState.Password) LpField("Password of ${hub.login(s)}", password.value, { password.value = it })
        // One button per grant length. Each click sends the typed password, or null when the field
        // is empty, then clears the field. All buttons are disabled while busy.
        SudoGrant.LENGTHS.forEach { len ->
            PillButton(
                "No password for ${len.title}", LpIcons.clock,
                { c.scope.launch { hub.turnOn(s, len, password.value.ifEmpty { null }); password.value = "" } },
                Modifier.fillMaxWidth(), PillStyle.OUTLINED, enabled = !busy,
            )
        }
        // The button to ask for the password again appears only when SudoGrant.canTurnOff accepts
        // the current state.
        if (SudoGrant.canTurnOff(st)) PillButton(
            "Ask for the password again", LpIcons.lock, { c.scope.launch { hub.turnOff(s) } },
            Modifier.fillMaxWidth(), PillStyle.DANGER, enabled = !busy,
        )
    }
}

/** The server's SSH keys: the keys card, the add sheet, a picked key's name sheet and the clearing of unneeded keys. */
@Composable
fun SshKeysContent(c: Controller, s: Server) {
    // Keyed on the server id, so open sheets and errors do not carry over to another server.
    val adding = remember(s.id) { mutableStateOf(false) }
    // The result of clearing unneeded keys, where null means nothing to show.
    val error = remember(s.id) { mutableStateOf<String?>(null) }
    // Set by the card to ask for the clean-up, and reset by the effect below.
    val removingAll = remember(s.id) { mutableStateOf(false) }
    // The row whose name sheet is open. Unknown keys open it in adopt mode, and a key with a blank
    // record name keeps its built name when the name is left unchanged.
    val picked = remember(s.id) { mutableStateOf<KeyLine?>(null) }
    // sshKeyView builds the same rows again for its offer flag.
    val lines = linesOf(c, s)
    // The rows the clean-up would remove, passed to the card.
    val notNeeded = lines.filter { it.role == KeyRole.NOT_NEEDED }

    // The card only sets removingAll; the clean-up runs here and sets it back when done.
    LaunchedEffect(s.id, removingAll.value) {
        // The effect restarts whenever the flag changes. When the flag is true it runs the
        // clean-up, keeps its result as the error (null clears an old one) and resets the flag.
        // That reset restarts the effect, which then does nothing.
        if (removingAll.value) {
            error.value = c.keyRec.removeNotNeeded(s)
            removingAll.value = false
        }
    }

    // The error shows above the card.
    error.value?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    // The card gets a title with the row count, such as the plural of 3 keys followed by " on
    // <server name>", along with the facts, the read-failure flag and the shared states.
    LpCard {
        SshKeysCardBody(
            "${plural(lines.size, "key")} on ${s.name}",
            c, s, adding,
            sshKeyView(c, s).offer,
            notNeeded,
            lines,
            c.settings.keyFacts[s.id],
            readFailed(c, s),
            error, removingAll, picked,
        )(this)
    }

    // The add sheet is shown while adding is set, and closing it clears the flag.
    if (adding.value) AddKeySheet(c, s) { adding.value = false }
    // An unknown key is adopted with a name; a known one is renamed.
    picked.value?.let { k ->
        KeyNameSheet(
            c, k.fp, k.rec?.name?.takeUnless { it.isBlank() } ?: k.name, k.rec?.note.orEmpty(), s.name,
            adopt = k.role == KeyRole.UNKNOWN,
            autoName = k.rec?.name.isNullOrBlank(),
        ) { picked.value = null }
    }
}
