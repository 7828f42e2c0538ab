/*
 * Renders the recommended-apps intro step. Each offered partner app gets a row with its art,
 * badge, description, an installed check, or an install button if it is not installed. Every
 * composable reads the same controller hub: busy holds the id of the app being installed, progress
 * its download fraction, error a message, and waiting keeps polling alive. An install starts
 * through hub.install, and PartnerWatch then polls the hub until waiting clears.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.PartnerApp

/** The icon shown for each partner app. */
fun partnerIcon(app: PartnerApp): ImageVector = when (app.id) {
    "librevpn" -> LpIcons.libreVpn
    "librevault" -> LpIcons.libreVault
    else -> LpIcons.grid
}

/** Download progress as a label, clamped to 0..100 percent. */
fun installWords(p: Float): String = "Downloading ${(p * 100).toInt().coerceIn(0, 100)}%"

/** Polls the hub while an install is awaited and reports each app that arrives. */
@Composable
fun PartnerWatch(c: Controller, onArrived: (PartnerApp) -> Unit) {
    val hub = c.partners
    // rememberUpdatedState lets the running loop call the latest onArrived, so a new lambda from
    // the caller does not restart polling.
    val arrived by rememberUpdatedState(onArrived)
    // Keyed on hub.waiting, so the loop restarts when the awaited value changes and is cancelled
    // once it becomes null.
    LaunchedEffect(hub.waiting) {
        while (hub.waiting != null) {
            delay(1500)
            // A null poll result means nothing arrived in this round, and the callback is skipped.
            hub.poll()?.let(arrived)
        }
    }
}

/**
 * Shows the hub's error, when there is one, as a red alert line below eight units of space.
 */
@Composable
fun PartnerError(c: Controller) {
    c.partners.error?.let {
        VSpace(8)
        NoteLine(it, Lp.Red, LpIcons.alert)
    }
}

/** Installs the app, showing the download progress while it is busy with it. */
@Composable
fun PartnerInstallButton(
    c: Controller,
    app: PartnerApp,
    modifier: Modifier = Modifier,
    label: String = "Install ${app.title}",
) {
    val hub = c.partners
    // Only the row whose app id matches hub.busy shows progress. For example, 0.427 becomes
    // "Downloading 42%", and 1.2 is clamped to 100%.
    val mine = hub.busy == app.id
    val text = if (mine) installWords(hub.progress) else label
    PillButton(
        text = text,
        icon = LpIcons.download,
        onClick = remember(hub, app) { { hub.install(app) } },
        modifier = modifier,
        style = PillStyle.POSITIVE,
        enabled = hub.busy == null,
    )
}

/**
 * One card entry per app. The installed state decides between the green check and the full-width
 * install button.
 */
@Composable
fun PartnerAppRow(c: Controller, app: PartnerApp, first: Boolean) {
    val hub = c.partners
    val installed = hub.installed(app)
    EntryBox(first) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PartnerArt(app, partnerIcon(app), 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = app.title,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The spacing around the tag is added only when the app has a badge.
                app.badge?.let {
                    Spacer(Modifier.height(4.dp))
                    Tag(it, Lp.Cyan)
                    Spacer(Modifier.height(4.dp))
                }
                Text(
                    text = app.line,
                    color = Lp.Faint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (installed) {
                Icon(
                    imageVector = LpIcons.checkCircle,
                    contentDescription = "Installed",
                    modifier = Modifier.size(22.dp),
                    tint = Lp.Green,
                )
            }
            InfoButton(app.title, app.info)
        }
        if (!installed) {
            VSpace(10)
            PartnerInstallButton(c, app, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** The recommended-apps intro step. */
@Composable
fun AppsIntroContent(c: Controller) {
    val hub = c.partners
    // The callback is empty because this step only needs polling to run and does not act on each
    // arrival.
    PartnerWatch(c) { }
    Text(
        text = "Recommended apps",
        color = Lp.Ink,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 32.sp,
    )
    VSpace(6)
    Text(
        text = "Work best with ${Brand.name}. You can add them later.",
        color = Lp.Muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    VSpace(18)
    LpCard {
        // Only the first row gets first set to true, which EntryBox receives.
        hubOffered(c).forEachIndexed { i, app ->
            PartnerAppRow(c, app, first = i == 0)
        }
        PartnerError(c)
    }
    VSpace(18)
    // all() is true for an empty list, so with no offered apps the button reads Continue.
    // Otherwise it reads Skip until every offered app is installed.
    val done = hubOffered(c).all { hub.installed(it) }
    PrimaryButton(
        text = if (done) "Continue" else "Skip",
        icon = LpIcons.arrowRight,
        onClick = remember(c) { { c.introNext() } },
    )
}

private fun hubOffered(c: Controller): List<PartnerApp> = c.partners.offered()
