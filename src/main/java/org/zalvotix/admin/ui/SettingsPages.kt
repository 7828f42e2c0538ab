/*
 * Builds the admin app's settings pages as Compose functions over a shared Controller. Pages that
 * change settings call updateSettings with a copy of the current settings that differs in one
 * field, so each row writes back only its own choice. Pages are assembled from shared pieces such
 * as cards, pick rows, switch rows and expandable groups. RowsCard and the Checks page provide
 * LocalGapsOwned as true, which lets the container's spacing set the gaps between rows. UI-only
 * state is kept with remember and decides which dialog, sheet or preset selection is composed: a
 * custom-preset flag, export and import dialogs, the promise being read, and the terms sheet.
 * Small text helpers build list phrases and hint lines.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.NotifyPreset
import org.zalvotix.admin.app.SERVER_ALERTS
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.transfer.Transfer

/**
 * Wraps settings rows in a card, laid out as a column spaced by the row gap, and tells
 * the child rows that gaps are owned here ([LocalGapsOwned]).
 */
@Composable
fun RowsCard(content: @Composable ColumnScope.() -> Unit) {
    // The card supplies the frame, and the Column inside it puts Dim.rowGap between consecutive
    // rows.
    LpCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(Dim.rowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The provider sits inside the Column, so only the rows composed by content see the
            // value, not the card or the column itself.
            CompositionLocalProvider(LocalGapsOwned provides true) { content() }
        }
    }
}

// The notifications page: the master switch, the preset picker and the test action,
// followed by the alert kinds in groups.
@Composable
fun NotificationsPage(c: Controller) {
    // Every alert kind, in enum order; event.size is the total shown in the summary lines.
    val event = AlertKind.values()
    // Counts the kinds whose key is absent from notifyOff, meaning the kinds that are on. For
    // example, 10 kinds with 3 keys off gives 7.
    val size = event.count { !c.settings.notifyOff.contains(it.key) }
    // Remembered so a chosen Custom selection survives recomposition even while notifyOff still
    // matches a named preset. It starts true only when the saved list already maps to CUSTOM.
    var custom by remember {
        mutableStateOf(NotifyPreset.of(c.settings.notifyOff) == NotifyPreset.CUSTOM)
    }
    // Without the flag, the shown preset follows notifyOff. Toggling single kinds can therefore
    // move the selection from one named preset to another.
    val current = if (custom) NotifyPreset.CUSTOM else NotifyPreset.of(c.settings.notifyOff)

    RowsCard {
        // Worked subtitle: with 10 kinds and 7 on it reads "On · 7 of 10 kinds"; with all 10 on it
        // reads "On · all 10 kinds".
        SwitchRow(
            LpIcons.bell,
            "Show notifications",
            if (c.settings.notifications) {
                "On · " + if (size == event.size) "all ${event.size} kinds" else "$size of ${event.size} kinds"
            } else {
                "Off · you won't hear about anything"
            },
            c.settings.notifications,
            { c.updateSettings(c.settings.copy(notifications = it)) },
        )
        // The preset picker and the test action exist only while notifications are on; switching
        // off removes them from the card.
        if (c.settings.notifications) {
            PickRow(
                LpIcons.list,
                "Tell me about",
                "Pick what is worth a buzz",
                NotifyPreset.values().map { option ->
                    PickOption(
                        option,
                        option.label,
                        when (option) {
                            // The when is used as a value without an else, so it must cover every
                            // preset, and any new preset needs an icon here to compile.
                            NotifyPreset.EVERYTHING -> LpIcons.bell
                            NotifyPreset.PROBLEMS -> LpIcons.alert
                            NotifyPreset.NOW -> LpIcons.bolt
                            NotifyPreset.CUSTOM -> LpIcons.sliders
                        },
                        option.line,
                    )
                },
                current,
                { option ->
                    val newOff = option.off()
                    // A preset without its own list switches to custom picking
                    custom = newOff == null
                    // A preset with a list replaces notifyOff entirely. Custom writes nothing, so
                    // the switches below start from the list already saved.
                    if (newOff != null) c.updateSettings(c.settings.copy(notifyOff = newOff))
                },
            )
            // When the notifier reports it is unavailable, the row still shows but its Send button
            // is disabled.
            ActionRow(
                LpIcons.bell,
                "Send a test",
                "See how an alert looks on this device",
                "Send",
                LpIcons.bell,
                { c.testNotification() },
                enabled = c.p.notifier.available,
            )
        }
    }
    // The kind groups are composed after RowsCard, each as its own expandable group below the
    // card.
    if (c.settings.notifications) {
        // The second group holds every kind not in SERVER_ALERTS, so any kind outside the server
        // list lands there.
        val groups = listOf(
            Triple("Servers", LpIcons.server, SERVER_ALERTS),
            Triple("Apps and security", LpIcons.shield, event.filter { !SERVER_ALERTS.contains(it) }),
        )
        for ((title, icon, group) in groups) {
            // Counts the group's kinds that are on, for its header; for example "Servers · 4 of 6
            // on".
            val groupOn = group.count { !c.settings.notifyOff.contains(it.key) }
            // Keying on custom as well as title recreates the group whenever the custom flag
            // flips, so anything OpenGroup remembers starts over.
            key(title, custom) {
                OpenGroup(icon, "$title · $groupOn of ${group.size} on") {
                    for (kind in group) {
                        val on = !c.settings.notifyOff.contains(kind.key)
                        // Turning a kind on removes its key from notifyOff. Turning it off appends
                        // the key, and distinct drops a repeat if it was already listed. Either
                        // edit can make the list match a named preset again, and the picker then
                        // shows that preset unless custom is set.
                        SwitchRow(
                            alertIcon(kind),
                            kind.label,
                            null,
                            on,
                            { value ->
                                c.updateSettings(
                                    c.settings.copy(
                                        notifyOff = if (value) c.settings.notifyOff - kind.key else (c.settings.notifyOff + kind.key).distinct(),
                                    ),
                                )
                            },
                            tint = if (on) Lp.cyan else Lp.faint,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Joins one "label: hint" line per kind with a blank line between kinds. The private Collection
 * extension of the same name joins its lines with a single newline instead.
 */
fun alertHints(): String =
    AlertKind.values().joinToString("\n\n") { alertHintLabel(it) }

// ---------------------------------------------------------------- companies

// Linked accounts and connected providers, each as a company row, plus the
// company accounts card and the "More" group.
@Composable
fun CompaniesPage(c: Controller) {
    // Counts saved accounts plus connected providers; zero selects the "None linked yet" subtitle.
    val linked = c.accounts.size + c.providers.connectedIds.size
    LpCard {
        CardTitle(
            LpIcons.cloud, "Companies you use",
            if (linked == 0) "None linked yet · link one to see prices and restart from the app"
            else "$linked linked · each login is kept in LibreVault"
        ) { CompaniesTitleAction(c) }
        // Shared by both loops, so only the very first row of accounts-then-providers is marked
        // first; each later row gets false.
        var first = true
        c.accounts.forEach { a ->
            val used = c.servers.count { it.provider?.accountId == a.id }
            // Also drives ok: an account with keys shows the online dot, and one without keys
            // shows the err dot.
            val hasKeys = c.keysOf(a) != null
            // listOfNotNull drops the company part when no info exists for "ovh", and the rest is
            // joined with " · ". With keys and 2 servers, the last two parts read "Used by 2
            // servers · price and restart available".
            CompanyRow(first,
                logo = { AccountLogo(a) },
                name = a.name,
                line = listOfNotNull(
                    c.providers.info("ovh")?.let { "${it.name} · ${a.endpoint.uppercase()}" },
                    if (used == 0) "Not used by a server yet"
                    else "Used by ${if (used == 1) "1 server" else "$used servers"}",
                    if (hasKeys) "price and restart available" else "no keys saved",
                ).joinToString(" · "),
                ok = hasKeys,
            ) { c.go(Screen.Account(a)) }
            first = false
        }
        // Connected providers follow the accounts. They pass ok as null, so they show no dot, and
        // carry a tag instead.
        c.providers.connectedIds.forEach { k ->
            val (txt, tone) = stateLook(c.providers.state(k))
            // The detail line is the country followed by the comma-joined job titles, or empty
            // when the provider has no info.
            CompanyRow(first,
                logo = { ProviderLogo(k) },
                name = c.providers.displayName(k),
                line = c.providers.info(k)?.let {
                    "${it.country} · " + it.jobs.joinToString(", ") { j -> j.title }
                } ?: "",
                ok = null,
                tag = txt to tone,
            ) { c.providers.open(k) }
            first = false
        }
    }

    // The company accounts card is composed between the linked-companies card and the More group.
    CompanyAccountsCard(c)

    OpenGroup(LpIcons.moreH, "More") {
        NavRow(LpIcons.cloud, "All companies",
            "Every company the app can link", { c.go(Screen.Providers) })
        // Passing null instead of an account opens the account screen without one, for entering a
        // key by hand.
        NavRow(LpIcons.plus, "Add a console key by hand",
            "For when the normal link doesn't work", { c.go(Screen.Account(null)) })
    }
}

/**
 * One clickable company row: a logo, the name over a single line of detail,
 * and on the right an optional tag pill and a health dot.
 */
@Composable
private fun CompanyRow(
    first: Boolean,
    logo: @Composable () -> Unit,
    name: String,
    line: String,
    ok: Boolean?,
    tag: Pair<String, Color>? = null,
    onClick: () -> Unit,
) = EntryBox(
    first, Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = onClick),
) {
    // Name and detail are each held to one line with an ellipsis, so long text cannot grow the
    // row's height.
    RowLayout(
        hasLogo = false,
        center = true,
        icon = logo,
        lines = {
            Column {
                Text(
                    name, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    color = Look.palette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    line, fontSize = 13.sp, color = Look.palette.muted,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        },
        chip = {
            if (tag != null) {
                // The tag is drawn before the dot in the chip area; a row may show both, either or
                // neither.
                val (text, tone) = tag
                Tag(text, tone)
            }
            when (ok) {
                // true maps to the "online" dot and false to "err"; null adds nothing.
                true -> Dot("online")
                false -> Dot("err")
                null -> {}
            }
        },
    )
}

/** The Checks page: a status card with the server-checks switch and, when on, the check details. */
@Composable
fun ChecksPage(c: Controller) {
    val on = c.settings.statusChecks
    // Only 30 and 300 seconds get their own wording. Every other value, 60 included, reads
    // "minute", giving "Checking every minute".
    val every = when (c.settings.statusInterval) {
        30 -> "half a minute"
        300 -> "five minutes"
        else -> "minute"
    }
    StatusCard(
        tone = if (on) Tone.GOOD else Tone.WARN,
        title = if (on) "Checking every $every" else "Not checking",
        line = if (on) "Health, updates and containers over SSH" else "You won't see warnings until you look yourself",
        icon = LpIcons.activity,
        action = {
            LpSwitch(on, onCheckedChange = { c.updateSettings(c.settings.copy(statusChecks = it)) },
                contentDescription = "Server checks")
        },
    ) {
        // The check details appear only while checks are on. They are composed inside the status
        // card with gaps owned by it.
        if (on) CompositionLocalProvider(LocalGapsOwned provides true) { ChecksPageContent(c) }
    }
}

/** The SSH page: keys on this computer, and where keys come from. */
@Composable
fun SshOnThisComputerPage(c: Controller) {
    // The keys card is shown only when hasComputerKeys reports keys; the source card below always
    // shows.
    if (hasComputerKeys(c)) KeysOnThisComputerCard(c)
    LpCard {
        CardTitle(LpIcons.key, "Where your keys come from",
            "Never stored by ${Brand.name}")
        // The option keys are the stored values: the chosen key is written to sshAgent unchanged
        // and read back as the selection.
        PickRow(LpIcons.terminal, "SSH agent", "The program that holds your keys",
            listOf(PickOption("system", "System default", LpIcons.home),
                PickOption("bitwarden", "Bitwarden", LpIcons.shield)),
            c.settings.sshAgent,
            { c.updateSettings(c.settings.copy(sshAgent = it)) })
    }
}

// The "Where things open" card: pickers for terminal, console, web and help links and
// for the browser, each one writing its choice back to the settings.
@Composable
fun WhereOpensPage(c: Controller) {
    val st = c.settings
    // Tab choices need web tabs to be available and able to hold links. hasWeb is also true when
    // links can open in pages alone.
    val canTabs = c.p.webTabs.available && c.p.webTabs.linksInTabs
    val canLinks = c.p.webTabs.linksInPages
    val hasWeb = canTabs || canLinks
    // canTerminal gates the terminal pickers and, below, the browser picker.
    val hasTerm = c.p.device.canTerminal
    // Both program lists are remembered, so they are queried once while the page stays composed;
    // programs added later appear only after it is recomposed from scratch.
    val terms = remember { c.p.launcher.terminals() }
    val browsers = remember { c.p.launcher.browsers() }
    LpCard {
        CardTitle(LpIcons.external, "Where things open", "Pick one for each")
        // Terminal (SSH): in a tab or a separate window
        if (hasTerm) {
            PickRow(LpIcons.terminal, "Terminal (SSH)", "A command line on a server", listOf(
                PickOption("tabs", "In a tab", LpIcons.home),
                PickOption("window", "Separate window", LpIcons.external)), st.terminalIn,
                { v -> c.updateSettings(c.settings.copy(terminalIn = v)) })
        }
        // Which terminal program the "window" option opens
        if (hasTerm && st.terminalIn == "window") {
            PickRow(LpIcons.terminal, "Terminal program", "The one the window opens in",
                listOf("auto").plus(terms).map { PickOption(it, if (it == "auto") "Automatic" else it, LpIcons.terminal) },
                st.terminal, { v -> c.updateSettings(c.settings.copy(terminal = v)) })
        }
        // Hosting-company console: in a tab or the browser
        if (hasWeb) {
            PickRow(LpIcons.monitor, "Hosting company console", "The company's screen for a server", listOf(
                PickOption("tabs", "In a tab", LpIcons.home),
                PickOption("browser", "Your browser", LpIcons.external)), st.consoleIn,
                { v -> c.updateSettings(c.settings.copy(consoleIn = v)) })
        }
        // App and server (web) pages: in a tab or the browser
        if (hasWeb) {
            PickRow(LpIcons.globe, "App and server pages", "The Open buttons", listOf(
                PickOption("tabs", "In a tab", LpIcons.home),
                PickOption("browser", "Your browser", LpIcons.external)), st.webIn,
                { v -> c.updateSettings(c.settings.copy(webIn = v)) })
        }
        // Help / guide links: in a tab or the browser
        if (hasWeb) {
            PickRow(LpIcons.book, "Help and guide links", "The guide and the website", listOf(
                PickOption("tabs", "In a tab", LpIcons.home),
                PickOption("browser", "Your browser", LpIcons.external)), st.helpIn,
                { v -> c.updateSettings(c.settings.copy(helpIn = v)) })
        }
        // Which browser: shown on a computer when anything opens in the browser (or tabs aren't available)
        if (hasTerm && (st.consoleIn == "browser" || st.webIn == "browser" || st.helpIn == "browser" || !hasWeb)) {
            PickRow(LpIcons.globe, "Your browser", "Automatic is your computer's default", listOf("auto").plus(browsers).map { PickOption(it, if (it == "auto") "Automatic" else it, LpIcons.globe) },
                st.browser, { v -> c.updateSettings(c.settings.copy(browser = v)) })
        }
    }
}

// Backup page: exports and imports servers and companies, and links to the SSH config import.
@Composable
fun BackupPage(c: Controller) {
    // While true, ExportDialog is composed; its dismiss callback sets it back to false.
    var exporting by remember { mutableStateOf(false) }
    // Holds the parsed import file. A non-null value opens ImportDialog, and dismissing it clears
    // the value.
    var importing by remember { mutableStateOf<Transfer.Parsed?>(null) }

    LpCard {
        CardTitle(LpIcons.bothWays, "Move your servers to another computer", "Export here, import there")
        ActionRow(LpIcons.upload, "Export", "Save your servers and companies to a file", "Export", LpIcons.upload, onClick = { exporting = true })
        // A null path, or a file that readExport returns null for, leaves importing unset, so no
        // dialog opens.
        ActionRow(LpIcons.download, "Import", "Load a file from another computer", "Import", LpIcons.download, onClick = {
            c.p.files.pickOpen { path ->
                if (path != null) c.readExport(path)?.let { importing = it }
            }
        })
    }
    OpenGroup(LpIcons.moreH, "More") {
        NavRow(LpIcons.terminal, "Import from SSH config", "Adds the servers listed in your SSH config file", onClick = { c.go(Screen.ImportSsh) })
    }

    // Both dialogs are composed after the cards and appear only while their state is set.
    if (exporting) ExportDialog(c) { exporting = false }
    importing?.let { ImportDialog(c, it) { importing = null } }
}

// ── About ────────────────────────────────────────────────────────────────

@Composable
fun AboutPage(c: Controller) {
    // Decides the "phone" or "computer" wording and whether the three extra promises are added.
    val android = c.p.device.kind == "android"
    // On builds without the updater, everything here stays off.
    val offer = if (c.p.updates.available) c.p.updates.offer() else null
    // Counts as checked only with the updater present and a lastCheck above zero.
    val checked = c.p.updates.available && c.p.updates.lastCheck > 0

    // An offer gives WARN, a completed check gives GOOD, and anything else gives PLAIN.
    StatusCard(
        tone = if (offer != null) Tone.WARN else if (checked) Tone.GOOD else Tone.PLAIN,
        icon = LpIcons.infoCircle,
        infoTitle = "About",
        title = "${Brand.name} App 0.41.61",
        line = when {
            // offer.first is the offered version; the first matching case wins, so an offer hides
            // "Up to date".
            offer != null -> "Version ${offer.first} is ready"
            checked -> "Up to date"
            c.p.updates.available -> "Not checked yet"
            !Brand.updatesOn -> "Updates come from the maker of ${Brand.name}"
            else -> "Free software, GNU AGPL v3 or later"
        },
        info = "${Brand.name} on this ${if (android) "phone" else "computer"} looks after your servers: the machines themselves, and the ones you belong to. The ZalvoTix on each server manages what runs on it. Free software under the GNU AGPL v3 or later.",
        action = if (c.p.updates.available) ({
            // Only present with the updater. Both labels open the updates settings; the offer
            // changes only the text and icon.
            PillButton(
                text = if (offer != null) "Update" else "Check",
                icon = if (offer != null) LpIcons.download else LpIcons.refresh,
                onClick = { c.openSettings("updates") },
                modifier = Modifier,
                style = PillStyle.PRIMARY,
                compact = true
            )
        }) else null
    )

    val quiet = Lp.Green
    // Four promises always, plus three on Android, so the list holds 4 or 7.
    val promises = buildList {
        add(Promise(LpIcons.shield, "No trackers", "No Google services or ads", "None: no Google Play Services, Firebase, analytics, crash reporting or ads."))
        add(Promise(LpIcons.link, "Talks only to you", "Your servers and LibreVault", "Your servers, their sign-in page and notification service, ${if (Brand.updatesOn) "and ${Brand.updateHost} for updates (you can turn this off)." else "and nothing else: updates come from the maker of ${Brand.name}."}"))
        add(Promise(LpIcons.key, "A key per device", "Private keys stay here", "Each device makes its own SSH key and VPN key. Passwords and server keys are kept by the LibreVault app, not by this one."))
        add(Promise(LpIcons.globe, "Links open outside", "No Safe Browsing or stats", "Pages inside the app are only your own servers and their sign-in page. Other links open in your browser. No Safe Browsing lookups or usage statistics."))
        if (android) {
            add(Promise(LpIcons.bell, "Quiet alerts", "Your own ntfy, no Google push", "One quiet connection to your own server's ntfy. No Google push."))
            add(Promise(LpIcons.users, "Apps ask first", "Each gets its own key", "Other ZalvoTix apps can ask this app to sign them in, only after you allow it; each gets its own key, after a check of its signature."))
            add(Promise(LpIcons.cloud, "No cloud backups", "Nothing goes to Google", "Backups are off. Nothing goes to Android or Google backups."))
        }
    }
    // Some promises are long, so each one opens its full version rather than cutting it short.
    var read by remember { mutableStateOf<Promise?>(null) }
    LpCard {
        // With 4 or 7 promises the count prints as a digit, for example "7 promises, one line
        // each".
        CardTitle(LpIcons.shield, "Privacy", "${if (promises.size == 8) "Eight" else promises.size} promises, one line each")
        // The first four go in the card; only the first gets first = true. Tapping any of them
        // sets read.
        promises.take(4).forEachIndexed { i, p ->
            NavRow(p.icon, p.title, p.line, first = i == 0, tint = quiet, onClick = { read = p })
        }
    }
    // The remaining promises go in a More group, which appears only when the list has more than
    // four.
    if (promises.size > 4) {
        OpenGroup(LpIcons.list, "More promises") {
            promises.drop(4).forEach { p -> NavRow(p.icon, p.title, p.line, tint = quiet, onClick = { read = p }) }
        }
    }

    // The terms of use and the project's links.
    var showTerms by remember { mutableStateOf(false) }
    // A stock build links its fixed privacy page. Otherwise the privacy row appears only if the
    // brand has a non-blank website.
    LpCard {
        NavRow(LpIcons.file, "Terms of use", "Version 1 \u00b7 6 November 2026",
            onClick = { showTerms = true }, first = true)
        // A re-skinned build links its own website instead.
        if (Brand.isStock) NavRow(
            LpIcons.shield, "Privacy", "What the app keeps private",
            onClick = { c.openUrl("https://project.example/privacy/", false) }
        )
        else if (Brand.website.isNotBlank()) NavRow(
            LpIcons.shield, "Privacy", "What the app keeps private",
            onClick = { c.openUrl(Brand.website, false) }
        )
        // Where to chip in if you like.
        if (Brand.isStock) NavRow(
            LpIcons.Heart, "Support ZalvoTix", "ZalvoTix is free; chip in if you like",
            onClick = { c.openUrl("https://project.example/donate", false) }
        )
        // The support and source rows each appear only when the brand supplies a non-blank URL.
        if (Brand.supportUrl.isNotBlank()) NavRow(
            LpIcons.Heart, "Support", "Help and contact",
            onClick = { c.openUrl(Brand.supportUrl, false) }
        )
        if (Brand.sourceUrl.isNotBlank()) NavRow(
            LpIcons.link, "Free software", "Read the source and the licence",
            onClick = { c.openUrl(Brand.sourceUrl) }
        )
    }
    // The sheet stays while showTerms is true; its callback hides it.
    if (showTerms) TermsSheet({ showTerms = false })

    // Shows the full text of the tapped promise. Both dismissing and "Got it" clear read, which
    // removes the dialog.
    read?.let { p ->
        LpDialog(
            p.title,
            onDismiss = { read = null },
            confirm = { PillButton("Got it", icon = null, onClick = { read = null }, style = PillStyle.FILLED) },
            false
        ) {
            Text(p.full, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A data class with one optional field, so equality and copy depend only on note.
 */
data class FleetConsumers(
    /** What isn't settled, and what we already know. Nothing when there is nothing
     *  wrong. */
    val note: String? = null
)

/** "2,5 and 6", joined the way you would say it - "2 and 6", "2, 5 and 6" -
 *  instead of a bracketed list someone reads out loud very badly. */
fun listAnd(items: List<String>): String {
    /**
     * Zero items give an empty string and one item gives that item alone.
     */
    if (items.size <= 1) return items.joinToString("")
    /**
     * Worked example: ["2", "5", "6"] becomes "2, 5" + " and " + "6", giving "2, 5 and 6".
     */
    return items.dropLast(1).joinToString(", ") + " and " + items.last()
}

/**
 * Null becomes empty, whitespace is trimmed, then one trailing slash is removed: " a/b/ " gives
 * "a/b".
 */
private fun String?.trimSlash(): String = (this ?: "").trim().removeSuffix("/")

/** A server in short terms, by your own name for it when you've given one. */
fun friendly(b: Bond): String = b.alias?.ifBlank { null } ?: b.host

/**
 * These helpers only read or write value on the MutableState passed in and hold no state of their
 * own.
 */
private fun notificationsCustomValue(custom: MutableState<Boolean>) = custom.value

private fun setNotificationsCustomValue(custom: MutableState<Boolean>, value: Boolean) {
    custom.value = value
}

/**
 * The same "label: hint" format as alertHintLabel, joined with single newlines over any collection
 * of kinds.
 */
private fun Collection<AlertKind>.alertHints() =
    joinToString("\n") { "${it.label}: ${it.hint}" }

private fun backupExportingValue(exporting: MutableState<Boolean>) = exporting.value

private fun setBackupExportingValue(exporting: MutableState<Boolean>, value: Boolean) {
    exporting.value = value
}

private fun backupImportingValue(importing: MutableState<Transfer.Parsed?>) = importing.value

private fun setBackupImportingValue(importing: MutableState<Transfer.Parsed?>, value: Transfer.Parsed?) {
    importing.value = value
}

/**
 * Typed as non-null Promise, unlike the nullable read state in AboutPage.
 */
private fun aboutReadValue(read: MutableState<Promise>) = read.value

private fun setAboutReadValue(read: MutableState<Promise>, value: Promise) {
    read.value = value
}

private fun aboutTermsValue(terms: MutableState<Boolean>) = terms.value

private fun setAboutTermsValue(terms: MutableState<Boolean>, value: Boolean) {
    terms.value = value
}

private fun appearanceColourValue(colour: MutableState<Boolean>) = colour.value

private fun setAppearanceColourValue(colour: MutableState<Boolean>, value: Boolean) {
    colour.value = value
}

private fun appearancePortalValue(portal: MutableState<Boolean>) = portal.value

private fun setAppearancePortalValue(portal: MutableState<Boolean>, value: Boolean) {
    portal.value = value
}

/** A server in short terms: your own name for it, if any, and its host. */
class Bond(val alias: String?, val host: String)

// One alert kind's line in the hints: what it is, then when it fires.
private fun alertHintLabel(k: AlertKind): String = "${k.label}: ${k.hint}"

// The companies card's title action: opens the Companies screen on its add list.
@Composable
private fun CompaniesTitleAction(c: Controller) {
    // CompaniesNav.adding is set before c.screen changes, so the Providers screen can see the flag
    // when it composes.
    PillButton("Add", LpIcons.plus, { CompaniesNav.adding = true; c.screen = Screen.Providers }, Modifier, PillStyle.TONAL, compact = true)
}

// An account's logo is its company's logo.
@Composable
private fun AccountLogo(a: ProviderAccount) {
    // The account type's enum name, lowercased, is passed as the provider key, together with a
    // 40.dp size and the account name.
    ProviderLogo(a.type.name.lowercase(), 40.dp, a.name)
}

// The check details: how often the servers are checked.
@Composable
private fun ChecksPageContent(c: Controller) {
    // The values are seconds, matching the 30, 60 and 300 that ChecksPage turns into its title
    // wording.
    val options = listOf(
        PickOption(30, "Every half minute", LpIcons.activity),
        PickOption(60, "Every minute", LpIcons.activity),
        PickOption(300, "Every five minutes", LpIcons.activity),
    )
    // The picked number of seconds is written straight into statusInterval.
    PickerRow("How often", "How often", options, c.settings.statusInterval) {
        c.updateSettings(c.settings.copy(statusInterval = it))
    }
}
