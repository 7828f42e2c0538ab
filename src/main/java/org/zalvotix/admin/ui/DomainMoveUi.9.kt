package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Shows the two ways forward when the provider refused to add the domain with the held key. A
 * blank said leaves out the quoted provider message.
 */
@Composable
private fun NeedsDomainCard(c: Controller, d: String, toId: String, said: String = "") {
    val info = ProviderCatalogue.byId(toId)
    // Falls back to the providers' display name when the catalogue has no entry for toId.
    val to = info?.name ?: c.providers.displayName(toId)

    // Read the secrets revision, then start the move once the stored key differs from the one
    // held when the card first appeared for this domain and no move is running.
    c.secretsRev
    val haveKey = c.providers.stored(toId)?.get("token") as String?
    val hadKeyAtArrival = remember(d) { haveKey }
    // This also runs on first composition, but then haveKey equals the baseline and nothing
    // starts.
    LaunchedEffect(haveKey) {
        // Starting only when no move is running keeps a key change from launching a second move
        // alongside one in progress.
        if (haveKey != hadKeyAtArrival && c.domains.runningMove() == null) {
            c.domains.startMove(d, toId)
        }
    }
    // The provider text is trimmed and its trailing dots dropped, so " Not allowed. " shows as
    // said: "Not allowed".
    StatusCard(
        Tone.WARN,
        "$to needs one more step",
        "$to would not add $d with the key ${Brand.name} holds." +
            (if (said.isNotBlank()) " $to said: \"${said.trim().trimEnd('.')}\"." else "") +
            " Do one of these, then the move carries on.",
        LpIcons.warn,
        body =
            "$to only lets a key add domains when you allow it. You can add $d yourself, " +
                "once, or give ${Brand.name} a key that may. Nothing has changed at $to or " +
                "at your registrar yet.",
        learnMore = "https://docs.example/using/connect-desec/#if-the-move-stops-at-step-3"
    )

    EntryBox(highlighted = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Add $d on $to yourself",
                style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f)
            )
            Tag("Recommended", Lp.green)
        }
        VSpace(8)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberedStep("1", "Open $to and log in", null) { openAndLogIn(to, c) }
            NumberedStep("2", "Press + (Add domain)", null) { pressAddDomainContent() }
            NumberedStep("3", "Type $d exactly", null) { typeDomainContent() }
            NumberedStep("4", "Come back and press Check again", null) { comeBackAndCheck(c, d, toId) }
        }
    }

    EntryBox(highlighted = false) {
        Text(
            "Use a key that can add domains",
            style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold)
        )
        VSpace(8)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberedStep("1", "At $to, open Token management", null) { openTokenManagement(to, c) }
            NumberedStep(
                "2",
                "Create a token and tick Can create domains",
                "Leave any domain limit off, or it still can't add one."
            ) { tokenCanCreateContent() }
            NumberedStep(
                "3",
                "Connect $to again with it",
                "The move carries on from here."
            ) { connectAgain(c, toId) }
        }
    }

    PillButton(
        "Back to the domain",
        LpIcons.arrowLeft,
        { c.goBack() },
        Modifier.fillMaxWidth(),
        PillStyle.TONAL
    )
}
