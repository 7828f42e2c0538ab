/*
 * Compose screens for app updates, permissions and certificate trust, each reading and changing
 * state through a Controller. UpdatesPage keeps its own state for a change counter, a busy marker,
 * download progress and an error line, and hands the slow work to runCheck and runInstall on
 * Dispatchers.IO. Those helpers always clear the busy marker when they finish. PermissionsPage
 * splits the controller's permission rows into needed and nice-to-have groups, summarises them in
 * a status card and opens a step sheet when a permission has manual steps. CertDialog appears only
 * while c.certAsk is set, and closing it clears that field.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.niceToHave
import org.zalvotix.admin.platform.AppUpdates
import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.status.Fmt

@Composable
fun UpdatesPage(c: Controller) {
    val u = c.p.updates
    val scope = rememberCoroutineScope()
    // Bumping this counter is how the page recomposes after an action that changes the updater's
    // state.
    var tick by remember { mutableStateOf(0) }
    // Null means idle, "check" means a check is running and "install" means a local download is
    // running; any non-null value disables the action buttons.
    var busy by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf(0f) }
    var err by remember { mutableStateOf("") }

    // Reading tick recomposes the page, and asks for the offer again, after a change
    tick
    // A null offer means no newer version is offered; otherwise first is the version label and
    // second is the release notes.
    val offer = u.offer()

    // err is cleared and busy is set before the coroutine starts, so an old error disappears and
    // the button is disabled at once.
    val check: () -> Unit = {
        busy = "check"; err = ""
        scope.launch { runCheck(c, u, { err = it }, { busy = it }, { tick++ }) }
    }
    val info = "The app asks updates.example for new versions about twice a day unless you turn this off. It sends nothing about you. A download is checked against its published SHA-256 and must be this app, signed with the same certificate, before Android's installer opens; Android asks you to confirm."

    if (offer != null) {
        StatusCard(
            Tone.WARN, "Version ${offer.first} is ready", "You have 0.41.61", LpIcons.download,
            infoTitle = "App updates", info = info,
            action = {
                val w = c.p.selfUpdate
                val working = w?.working == true || busy == "install"
                PillButton(
                    if (working) "Downloading ${((w?.progress ?: progress) * 100).toInt()}%"
                    else if (w?.ready == true) "Install" else "Update",
                    LpIcons.download,
                    onClick = {
                        c.withPermission("install") {
                            err = ""
                            // When the controller has a self-updater, that updater drives the
                            // download and its progress. Otherwise runInstall runs here and
                            // reports into the local progress value; for example, 0.375 shows as
                            // "Downloading 37%".
                            if (w != null) w.update(scope, w.newest)
                            else { busy = "install"; scope.launch { runInstall(c, u, { progress = it }, { err = it }, { busy = it }) } }
                        }
                    },
                    style = PillStyle.POSITIVE,
                    enabled = busy == null && !working,
                )
            },
            content = {
                val failure = err.ifBlank { c.p.selfUpdate?.takeIf { !it.working }?.error.orEmpty() }
                when {
                    failure.isNotBlank() -> NoteLine(failure, Lp.red, LpIcons.warn)
                    c.p.selfUpdate?.let { it.ready && !it.working } == true ->
                        NoteLine("Downloaded and ready to install", Lp.green, LpIcons.checkCircle)
                }
            },
        )
    } else {
        // A lastCheck of 0 means no check has finished yet, which gives the plain tone and "Not
        // checked yet".
        StatusCard(
            if (u.lastCheck > 0) Tone.GOOD else Tone.PLAIN,
            if (u.lastCheck > 0) "You have the newest version" else "Version 0.41.61",
            if (u.lastCheck > 0) "0.41.61 · checked ${Fmt.ago(u.lastCheck, c.p.now())}"
            else "Not checked yet",
            LpIcons.update, infoTitle = "App updates", info = info,
            action = {
                PillButton(
                    if (busy == "check") "Checking…" else if (u.lastCheck > 0) "Check" else "Check now",
                    LpIcons.refresh, onClick = check,
                    style = PillStyle.PRIMARY,
                    enabled = busy == null,
                )
            },
            content = {
                if (err.isNotBlank()) NoteLine(err, Lp.red, LpIcons.warn)
            },
        )
    }

    RowsCard {
        // u.auto == true treats a null setting as off.
        SwitchRow(
            LpIcons.bell, "Check automatically",
            if (u.auto == true) "About twice a day" else "Off",
            u.auto == true, { u.auto = it; tick++ },
        )
        // "Not now" is offered only for an unsnoozed offer. Bumping tick afterwards re-reads
        // snoozed, so the row disappears.
        if (offer != null && !u.snoozed) {
            ActionRow(
                LpIcons.clock, "Not now", "Ask again later", "Later", null,
                { u.later(); tick++ }, enabled = busy == null,
            )
        }
    }

    // Blank notes count as no notes, so the "What's new" group is not shown.
    val body = offer?.second?.takeIf { it.isNotBlank() }
    if (offer != null && body != null) OpenGroup(LpIcons.notes, "What's new in ${offer.first}") {
        EntryBox { NotesEntry(body) }
    }
}

/** Asks for a new version off the main thread; a failure goes to [setErr]. Always ends idle and
 *  bumps the page so the offer is read again. */
private suspend fun runCheck(
    c: Controller, u: AppUpdates, setErr: (String) -> Unit, setBusy: (String?) -> Unit, bump: () -> Unit,
) {
    try {
        withContext(Dispatchers.IO) { u.check() }
    } catch (e: Exception) {
        setErr(e.message ?: "Couldn't check for updates.")
    } finally {
        // finally runs after both success and failure, so the page always returns to idle. The
        // bump re-reads the offer and lastCheck.
        setBusy(null)
        bump()
    }
}

/** Downloads and installs the offered version, reporting progress; the updater's error line, if
 *  any, goes to [setErr]. Always ends idle. */
private suspend fun runInstall(
    c: Controller, u: AppUpdates, setProgress: (Float) -> Unit, setErr: (String) -> Unit, setBusy: (String?) -> Unit,
) {
    try {
        // install returns an error line or null, and only a non-null line reaches setErr. A null
        // result leaves err as it was.
        withContext(Dispatchers.IO) { u.install(setProgress) }?.let(setErr)
    } catch (e: Exception) {
        setErr(e.message ?: "Couldn't install the update.")
    } finally {
        setBusy(null)
    }
}

/** The release notes of the offered version. */
@Composable
private fun NotesEntry(body: String) {
    Text(body, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
}

/** One numbered step to do in the system settings. */
@Composable
private fun PermissionStep(step: String, i: Int) {
    // i is zero-based, so the first step shows as "1.".
    Text("${i + 1}. $step", color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun PermissionsPage(c: Controller) {
    val rows = c.permissionRows()
    val motor = rows.filter { !it.niceToHave }
    val optional = rows.filter { it.niceToHave }

    // These two ids count as extras, which the status card reports as not installed rather than
    // not allowed.
    val partner = { id: String -> id == "librevpn" || id == "librevault" }
    val needed = motor.filter { !it.granted && !partner(it.id) }
    val extras = motor.filter { !it.granted && partner(it.id) }

    var steps by remember { mutableStateOf<Pair<String, List<String>>?>(null) }

    when {
        needed.isEmpty() && extras.isEmpty() ->
            StatusCard(Tone.GOOD, "All allowed", "Nothing to do", LpIcons.checkCircle)

        // With extras for two items titled A and B, this shows "2 things to finish" and "A and B
        // aren't installed".
        needed.isEmpty() -> StatusCard(
            Tone.FINISH,
            "${if (extras.size == 1) "1 thing to finish" else "${extras.size} things to finish"}",
            "${extras.joinToString(" and ") { it.title }}${if (extras.size == 1) " isn't installed" else " aren't installed"}",
            LpIcons.wrench,
        )

        else -> StatusCard(
            Tone.WARN,
            "${if (needed.size + extras.size == 1) "1 thing still needs allowing" else "${needed.size + extras.size} things still need finishing"}",
            if (extras.isEmpty()) "The others are fine" else "${extras.joinToString(" and ") { it.title }} not installed",
            LpIcons.warn,
            action = {
                PillButton(
                    "Allow all", LpIcons.check,
                    onClick = { c.allowAll(only = needed.map { it.id }.toSet()) },
                    style = PillStyle.PRIMARY,
                )
            },
        )
    }

    if (motor.isNotEmpty()) LpCard {
        CardTitle(LpIcons.checkCircle, "Needed", "The app works best with these")
        // i == 0 marks the first row of the card.
        motor.forEachIndexed { i, p -> PermRow(p, i == 0, c, { steps = it }) }
    }

    if (optional.isNotEmpty()) {
        val off = optional.filter { !it.granted }
        // If the only missing item is librevault, this gives "1 not set up"; a mix with other ids
        // gives "N to set up".
        val subtitle = when {
            off.isEmpty() -> optional.joinToString(", ") { it.title }
            off.all { it.id == "librevault" } -> "${off.size} not set up"
            off.none { it.id == "librevault" } -> "${off.size} not allowed"
            else -> "${off.size} to set up"
        }
        LpCard {
            CardTitle(LpIcons.star, "Nice to have", subtitle)
            optional.forEachIndexed { i, p -> PermRow(p, i == 0, c, { steps = it }) }
        }
    }

    // The state is copied into a local value so it can be destructured without reading the
    // delegated state again.
    val open = steps
    if (open != null) {
        val (title, list) = open
        LpSheet(
            title = title, sub = "Do this in Android's settings",
            onClose = { steps = null }, icon = LpIcons.gear,
        ) {
            list.forEachIndexed { i, step ->
                EntryBox { PermissionStep(step, i) }
            }
            PrimaryButton("Open Android's settings", LpIcons.arrowRight, onClick = {
                val id = rows.firstOrNull { it.title == title }?.id
                steps = null
                if (id != null) c.allowPermission(id)
            })
        }
    }
}

@Composable
private fun PermRow(p: Permission, first: Boolean, c: Controller, setSteps: (Pair<String, List<String>>?) -> Unit) {
    // Any id not listed here gets the microphone icon.
    val icon = when (p.id) {
        "camera" -> LpIcons.camera
        "librevault" -> LpIcons.libreVault
        "battery" -> LpIcons.battery
        "librevpn" -> LpIcons.libreVpn
        "notifications" -> LpIcons.bell
        "install" -> LpIcons.download
        else -> LpIcons.mic
    }
    SRow(
        icon, p.title, if (!p.granted && p.note.isNotBlank()) p.note else p.why, first = first,
        tint = if (p.granted) Lp.green else if (p.niceToHave) Lp.cyan else Lp.amber,
        art = PartnerIcons.bitmapOf(p.id),
        chip = {
            if (p.granted) StateMark(true, 22)
            else PillButton(p.button, null, onClick = {
                val steps = c.p.permissions.handsOn(p.id)
                if (steps != null) setSteps(p.title to steps) else c.allowPermission(p.id)
            }, style = PillStyle.PRIMARY)
        },
    )
}

@Composable
fun CertDialog(c: Controller) {
    // The dialog shows nothing unless a certificate question is pending.
    val a = c.certAsk ?: return
    // The server's name is used when its id matches a known server; otherwise the origin stands in
    // for the name.
    val name = c.servers.firstOrNull { it.id == a.serverId }?.name ?: a.origin
    // Fingerprint as colon-separated byte pairs, wrapped every 24 characters
    val fp = a.fingerprint.lowercase().chunked(2).joinToString(":").chunked(24).joinToString("\n")
    LpDialog(
        if (a.changed) "The certificate has changed" else "Trust this certificate?",
        { c.certAsk = null },
        {
            // A new certificate can be trusted here. A changed certificate only offers Close, so
            // this dialog cannot trust it.
            if (!a.changed) LpTextButton({ c.trustCert(a) }) { BasicText("Trust") }
            else LpTextButton({ c.certAsk = null }, LpIcons.x) { BasicText("Close") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            if (a.changed) {
                Fact("$name now shows a different certificate than the one trusted", LpIcons.warn, Lp.amber)
                Fact("Nothing was sent", LpIcons.check)
                Fact("If you replaced it yourself, pair again; otherwise someone may be in between", LpIcons.shield)
            } else {
                Fact("$name (${a.origin}) uses a certificate no authority vouches for", LpIcons.warn, Lp.amber)
                Fact(
                    "Compare this fingerprint with the one the server shows (ZalvoTix, Settings, Certificates) before you trust it",
                    LpIcons.shield,
                )
            }
            // Each byte pair with its colon takes 3 characters, so a line of 24 holds 8 pairs. A
            // 64-hex-digit fingerprint becomes 95 characters, which wraps into lines of 24, 24, 24
            // and 23.
            InsetPanel { BasicText(fp) }
        }
    }
}
