package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand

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
    // The caller's first flag goes only to EntryBox. The inner row is always laid out with first =
    // true and last = false.
    RowLayout(
        last = false,
        first = true,
        logo = logo,
        body = {
            Column {
                Text(
                    name, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    color = LocalPalette.current.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Both lines are capped at one line with an ellipsis, so long names or details
                // never change the row height.
                Text(
                    line, fontSize = 13.sp, color = LocalPalette.current.inkDim,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        },
        actions = {
            if (tag != null) {
                val (text, tone) = tag
                // A tag colored exactly T.inkDim gets the muted pill tone. Every other color goes
                // through PillTone.of.
                Pill(text, PillStyle.Solid, if (tone == T.inkDim) PillTone.Muted else PillTone.of(tone))
            }
            when (ok) {
                true -> Dot(T.good, medium = true)
                false -> Dot(T.bad, medium = true)
                null -> {}
            }
        },
    )
}

/** The Checks page: a status card with the server-checks switch and, when on, the check details. */
@Composable
fun ChecksPage(c: Controller) {
    val on = c.settings.statusChecks
    // Only 30 and 300 have their own wording. Any other interval, including 60, reads as "Checking
    // every minute".
    val every = when (c.settings.statusInterval) {
        30 -> "half a minute"
        300 -> "five minutes"
        else -> "minute"
    }
    StatusCard(
        dotTone = if (on) Tone.GOOD else Tone.WARN,
        title = if (on) "Checking every $every" else "Not checking",
        line = if (on) "Health, updates and containers over SSH" else "You won't see warnings until you look yourself",
        lead = LpIcons.activity,
        trailing = {
            LpSwitch(on, onChange = { c.updateSettings(c.settings.copy(statusChecks = it)) },
                description = "Server checks")
        },
    ) {
        // The check details render only while checks are on, with LocalGapsOwned set to true for
        // everything inside.
        if (on) CompositionLocalProvider(LocalGapsOwned provides true) { ChecksPageContent(c) }
    }
}

/** The SSH page: keys on this computer, and where keys come from. */
@Composable
fun SshOnThisComputerPage(c: Controller) {
    if (hasComputerKeys(c)) KeysOnThisComputerCard(c)
    LpCard {
        CardTitle(LpIcons.key, "Where your keys come from",
            "Never stored by ${Brand.name}")
        // The ids "system" and "bitwarden" are the values stored in settings.sshAgent.
        PickRow(LpIcons.terminal, "SSH agent", "The program that holds your keys",
            listOf(PickOption("system", "System default", LpIcons.home),
                PickOption("bitwarden", "Bitwarden", LpIcons.shield)),
            c.settings.sshAgent,
            { c.updateSettings(c.settings.copy(sshAgent = it)) })
    }
}
