package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.provider.ProviderCatalogue

@Composable
private fun LinkStep(controller: Controller, domain: String, m: DnsMoveState?, toId: String) {
    // Any other phase, or no state, falls through to the loading page.
    val needing = m?.takeIf { it.phase == MovePhase.NEEDS_LINK }
    val from = needing?.copyFrom
    val provider = from?.let { controller.providers.info(it) ?: ProviderCatalogue.byId(it) }
    // Still reading the current provider.
    if (needing == null || from == null || provider == null) {
        PageLoading(m?.takeIf { it.phase == MovePhase.WORKING }?.message
            ?: "Looking at who keeps the records of $domain…")
        return
    }
    // Reset the provider draft once per source provider.
    val draftFor = remember(from) {
        controller.providers.draft.clear()
        controller.providers.phase = DraftPhase.EDITING
        controller.providers.message = ""
        from
    }
    if (!controller.secretsAvailable) LibreVaultLine(controller, "company key")
    val linkError = controller.domains.linking[from]

    // Show the link error right above the link action it relates to.
    if (linkError != null) LpCard { PageNote(LpIcons.clock, linkError, Lp.cyan) }

    ProviderLinkCard(
        controller, provider,
        draftFor,
        { controller.providers.phase = DraftPhase.EDITING },
        "Link ${provider.name}",
        "${provider.name} keeps the records today",
        LpIcons.link,
    )

    // Once linked, offer to read the records.
    if (controller.domains.host(from) != null && controller.domains.linking[from] == null) {
        PillButton(
            "Read the records", LpIcons.arrowRight,
            { if (needing.zoneReady) controller.domains.reviewRecords(domain, needing.hostId) else controller.domains.startMove(domain, needing.hostId) },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY,
        )
    }
}

fun recordLine(d: String, r: RRset): String {
    val name = if (r.name == "@") d else Zone.fqdn(r.name, d)
    // Only the first value is shown, with surrounding quotes stripped so TXT prefixes match. An
    // empty value list gives an empty string.
    val raw = r.values.firstOrNull().orEmpty().trim('"')
    val label = if (r.type == "TXT") when {
        raw.startsWith("v=spf1") -> "mail rules (SPF)"
        raw.startsWith("v=DMARC1") -> "mail policy (DMARC)"
        raw.startsWith("v=DKIM1") -> "mail signature (DKIM)"
        raw.startsWith("v=STSv1") -> "mail security (MTA-STS)"
        else -> null
    } else null
    return if (label != null) "$name · $label"
    else "$name → ${raw.trimEnd('.')}" + if (r.values.size > 1) " +${r.values.size - 1}" else ""
}
