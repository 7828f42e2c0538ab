package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderInfo

@Composable
private fun HetznerOneTap(c: Controller, info: ProviderInfo, vaultReady: Boolean, done: () -> Unit) {
    val hub = c.providers
    val hz = c.hetznerKey
    PageHero(
        eyebrow = null,
        title = "Sign in to ${info.name}",
        sub = "${Brand.name} makes its own token and hands it to LibreVault.",
        art = { CompanyArt(info.id, info.name) },
    )
    val ok = hub.phase == DraftPhase.OK
    // Numbered steps; the first is always lit, all of them once the token checks out.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        listOf(
            "Sign in and tap your project",
            "${Brand.name} makes the token",
            "Kept in LibreVault and checked",
        ).forEachIndexed { i, label -> EntryBox {
            Row(Modifier.fillMaxWidth().heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${i + 1}",
                    modifier = Modifier.width(20.dp),
                    color = if (ok || i == 0) Lp.green else Lp.faint,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                Text(label, color = Lp.ink, style = MaterialTheme.typography.bodyMedium,
                     modifier = Modifier.weight(1f))
                // Every row gets a check once the token checks out, including step 1, which was
                // already lit.
                if (ok) {
                    Icon(LpIcons.check, null, Modifier.size(16.dp), tint = Lp.green)
                }
            }
        } }
    }
    // EDITING shows no note. Adding a DraftPhase value breaks this when until it is handled.
    when (hub.phase) {
        DraftPhase.CHECKING -> NoteLine(
            "Asking ${info.name} one read-only question…", Lp.cyan, LpIcons.clock,
        )
        // The message is followed by ". Saved in LibreVault.", so a message that already ends in a
        // period shows two.
        DraftPhase.OK -> NoteLine(
            "${hub.message}. Saved in LibreVault.", Lp.green, LpIcons.checkCircle,
        )
        // A failure with a blank message shows no note, so a silent failure leaves only the
        // re-enabled sign-in button.
        DraftPhase.FAILED ->
            if (hub.message.isNotBlank())
                NoteLine(hub.message, Lp.red, LpIcons.warn)
        DraftPhase.EDITING -> Unit
    }
    if (hub.phase == DraftPhase.OK) {
        PillButton("Done", LpIcons.check, done, Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE)
    } else {
        // Only enabled once the vault is ready and no check is running.
        PillButton("Sign in to ${info.name}", LpIcons.signIn,
            onClick = remember(hz, c, info) {
                {
                    // start() returns false when the sign-in can't be opened here; the failure is
                    // only reported through c.say, and the paste link below stays the way forward.
                    val opened = hz.start()
                    if (!opened) {
                        c.say("Couldn't open ${info.name} here. Paste the token instead.",
                            error = true)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
            enabled = vaultReady && hub.phase != DraftPhase.CHECKING)
    }
    // Manual token entry as a quiet link.
    LinkRow(LpIcons.key, "Paste the token instead", onClick = remember(hz) { { hz.pasting = true } })
    NoteLine("Your ${info.name} password goes only to ${info.name}.", Lp.cyan,
        LpIcons.lock)
}
