package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Vault card for this server; shows only when the server reports a vault as available. */
@Composable
private fun MemberVaultCard(c: Controller, s: Server) {
    // No info for this server means the card is not drawn at all.
    val v = c.memberVault.info[s.id] ?: return
    if (!v.available) return
    val installed = c.libreVaultInstalled()
    val tone = when (v.state) {
        "ready" -> TileTone.GREEN
        "failed" -> TileTone.AMBER
        else -> TileTone.BLUE
    }
    PageCard(LpIcons.libreVault, "Your vault", s.name) {
        PageRow(
            LpIcons.libreVault, MemberVaultWords.title(v.state),
            MemberVaultWords.line(v.state, s.name, installed), tone,
            badges = when (v.state) {
                "ready" -> listOf("Ready" to Lp.green)
                "failed" -> listOf("Needs a retry" to Lp.amber)
                else -> emptyList()
            },
        )
        val problem = c.memberVault.problem[s.id]
        // A stored problem shows only while the state is failed or none, so it stays hidden in any
        // other state.
        if (problem != null && (v.state == "failed" || v.state == "none")) {
            NoteLine(problem, Lp.amber, LpIcons.warn)
        }
        if (v.state == "none" && c.memberVault.addressOf(s).isBlank()) {
            NoteLine(MemberVaultWords.noAddress(s.name), Lp.amber, LpIcons.warn)
        }
        when {
            v.state == "failed" -> PillButton(
                "Try again", LpIcons.refresh, { c.memberVault.retry(s) },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
            )
            // Must stay ahead of the plain "none" branch, or members without the app would be
            // offered Open instead of Get. Ready and any other state show no button.
            v.state == "none" && !installed -> PillButton(
                "Get LibreVault", LpIcons.download, { c.installLibreVault() },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
            )
            v.state == "none" -> PillButton(
                "Open LibreVault", LpIcons.libreVault, { c.connectLibreVault() },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
            )
        }
    }
}
