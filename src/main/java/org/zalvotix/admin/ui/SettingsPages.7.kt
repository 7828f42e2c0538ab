package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand

// ── About ────────────────────────────────────────────────────────────────

private data class Promise(val icon: ImageVector, val title: String, val line: String, val full: String)

@Composable
fun AboutPage(c: Controller) {
    /**
     * This decides both the phone-or-computer wording and whether the three Android-only promises
     * are added.
     */
    val android = c.p.device.kind == "android"
    // On builds without the updater, everything here stays off.
    val offer = if (c.p.updates.available) c.p.updates.offer() else null
    /**
     * A lastCheck of zero means no check has run yet, so the card stays PLAIN rather than GOOD.
     */
    val checked = c.p.updates.available && c.p.updates.lastCheck > 0

    StatusCard(
        tone = if (offer != null) Tone.WARN else if (checked) Tone.GOOD else Tone.PLAIN,
        icon = LpIcons.InfoCircle,
        caption = "About",
        title = "${Brand.name} App 0.41.61",
        subtitle = when {
            // Branch order matters: a pending offer wins over "Up to date". The updatesOn line is
            // reached only when the updater is unavailable.
            offer != null -> "Version ${offer.first} is ready"
            checked -> "Up to date"
            c.p.updates.available -> "Not checked yet"
            !Brand.updatesOn -> "Updates come from the maker of ${Brand.name}"
            else -> "Free software, GNU AGPL v3 or later"
        },
        text = "${Brand.name} on this ${if (android) "phone" else "computer"} looks after your servers: the machines themselves, and the ones you belong to. The ZalvoTix on each server manages what runs on it. Free software under the GNU AGPL v3 or later.",
        actions = if (c.p.updates.available) ({
            PillButton(
                label = if (offer != null) "Update" else "Check",
                icon = if (offer != null) LpIcons.Download else LpIcons.Refresh,
                onClick = { c.openSettings("updates") },
                modifier = Modifier,
                style = PillStyle.PRIMARY,
                compact = true
            )
        }) else null
    )

    val quiet = Lp.Green
    val promises = buildList {
        add(Promise(LpIcons.Shield, "No trackers", "No Google services or ads", "None: no Google Play Services, Firebase, analytics, crash reporting or ads."))
        add(Promise(LpIcons.Link, "Talks only to you", "Your servers and LibreVault", "Your servers, their sign-in page and notification service, ${if (Brand.updatesOn) "and ${Brand.updateHost} for updates (you can turn this off)." else "and nothing else: updates come from the maker of ${Brand.name}."}"))
        add(Promise(LpIcons.Key, "A key per device", "Private keys stay here", "Each device makes its own SSH key and VPN key. Passwords and server keys are kept by the LibreVault app, not by this one."))
        add(Promise(LpIcons.Globe, "Links open outside", "No Safe Browsing or stats", "Pages inside the app are only your own servers and their sign-in page. Other links open in your browser. No Safe Browsing lookups or usage statistics."))
        if (android) {
            add(Promise(LpIcons.Bell, "Quiet alerts", "Your own ntfy, no Google push", "One quiet connection to your own server's ntfy. No Google push."))
            add(Promise(LpIcons.Users, "Apps ask first", "Each gets its own key", "Other ZalvoTix apps can ask this app to sign them in, only after you allow it; each gets its own key, after a check of its signature."))
            add(Promise(LpIcons.Cloud, "No cloud backups", "Nothing goes to Google", "Backups are off. Nothing goes to Android or Google backups."))
        }
    }
    // Some promises are long, so each one opens its full version rather than cutting it short.
    var read by remember { mutableStateOf<Promise?>(null) }
    LpCard {
        // Only a count of exactly eight is spelled out as a word; any other size shows as digits.
        CardTitle(LpIcons.Shield, "Privacy", "${if (promises.size == 8) "Eight" else promises.size} promises, one line each")
        promises.take(4).forEachIndexed { i, p ->
            NavRow(p.icon, p.title, p.line, first = i == 0, tint = quiet, onClick = { read = p })
        }
    }
    /**
     * The first four promises sit in the card and the rest go in a separate group. Off Android the
     * list has exactly four, so this group is not drawn.
     */
    if (promises.size > 4) {
        OpenGroup(LpIcons.List, "More promises") {
            promises.drop(4).forEach { p -> NavRow(p.icon, p.title, p.line, tint = quiet, onClick = { read = p }) }
        }
    }

    // The terms of use and the project's links.
    var showTerms by remember { mutableStateOf(false) }
    LpCard {
        NavRow(LpIcons.File, "Terms of use", "Version 1 \u00b7 6 November 2026",
            onClick = { showTerms = true }, first = true)
        // A re-skinned build links its own website instead.
        if (Brand.isStock) NavRow(
            LpIcons.Shield, "Privacy", "What the app keeps private",
            onClick = { c.openUrl("https://project.example/privacy/", false) }
        )
        else if (Brand.website.isNotBlank()) NavRow(
            LpIcons.Shield, "Privacy", "What the app keeps private",
            onClick = { c.openUrl(Brand.website, false) }
        )
        // Where to chip in if you like.
        if (Brand.isStock) NavRow(
            LpIcons.Heart, "Support ZalvoTix", "ZalvoTix is free; chip in if you like",
            onClick = { c.openUrl("https://project.example/donate", false) }
        )
        if (Brand.supportUrl.isNotBlank()) NavRow(
            LpIcons.Heart, "Support", "Help and contact",
            onClick = { c.openUrl(Brand.supportUrl, false) }
        )
        if (Brand.sourceUrl.isNotBlank()) NavRow(
            LpIcons.Link, "Free software", "Read the source and the licence",
            onClick = { c.openUrl(Brand.sourceUrl) }
        )
    }
    if (showTerms) TermsSheet({ showTerms = false })

    /**
     * The dialog shows while a promise is selected. Both dismissing it and "Got it" clear the
     * selection to close it.
     */
    read?.let { p ->
        LpDialog(
            p.title,
            onDismiss = { read = null },
            buttons = { PillButton("Got it", icon = null, onClick = { read = null }, style = PillStyle.FILLED) },
            false
        ) {
            Text(p.full, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

data class FleetConsumers(
    /** What isn't settled, and what we already know. Nothing when there is nothing
     *  wrong. */
    val note: String? = null
)

/** "2,5 and 6", joined the way you would say it - "2 and 6", "2, 5 and 6" -
 *  instead of a bracketed list someone reads out loud very badly. */
fun listAnd(items: List<String>): String {
    /**
     * Empty gives "" and a single item is returned as is. For example, ["2", "5", "6"] gives "2, 5
     * and 6".
     */
    if (items.size <= 1) return items.joinToString("")
    return items.dropLast(1).joinToString(", ") + " and " + items.last()
}

/**
 * Null becomes "". Whitespace is trimmed before one trailing slash is removed, so " a/ " gives
 * "a", but "a//" keeps "a/".
 */
private fun String?.trimSlash(): String = (this ?: "").trim().removeSuffix("/")

/** A server in short terms, by your own name for it when you've given one. */
fun friendly(b: Bond): String = b.alias?.ifBlank { null } ?: b.host
