package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.app.LinkOffers

/** Starts the pairing an offer proposes: mail goes to the mail pairing page, anything else to the backup link. */
fun startOffer(c: Controller, o: LinkOffer) {
    val ins = c.installer
    // Source and target ids go into the draft before go, so both are set when the next page opens.
    ins.draft["home"] = o.source.id
    ins.draft["target"] = o.target.id
    if (o.kind == AddKind.MAIL) ins.go("mailpair")
    else {
        // Non-mail offers open the backup link for the target, with the source as its only entry.
        c.backupLinks.open(o.target, listOf(o.source))
        ins.go("bslink")
    }
}

fun putOff(c: Controller, o: LinkOffer) {
    LinkOffers.snooze(c, o)
}

/** Shown once the relay is set up; offers each waiting mail server to send through it. */
@Composable
fun MailReadyPage(c: Controller) {
    val inst = c.installer
    val relay = kindServer(c)
    // Keys of offers put off on this page, so they drop out of the list at once.
    var hidden by remember { mutableStateOf<Set<String>>(emptySet()) }
    PageState(
        icon = LpIcons.checkCircle,
        title = "${relay?.name ?: "The relay"} is ready",
        detail = "LibrePost is on, and it accepts mail only for your own domains.",
        color = Lp.green,
    )
    // No relay gives an empty list, so the note below shows instead of cards.
    val offers = relay?.let { LinkOffers.forTarget(c, it, AddKind.MAIL) }.orEmpty()
        .filter { it.key !in hidden }
    if (offers.isEmpty()) {
        NoteLine("No server of yours with a mail app is waiting for a relay. " +
            "When one is, you are asked here and in Things to check.",
            Lp.muted, LpIcons.infoCircle)
    }
    // Accepting fills the draft just as startOffer does for mail offers.
    offers.forEach { o ->
        OfferCard(o,
            yes = {
                inst.draft["home"] = o.source.id
                inst.draft["target"] = o.target.id
                inst.go("mailpair")
            },
            notNow = { putOff(c, o); hidden = hidden + o.key })
    }
    // Done finishes even while offers are still listed.
    PillButton("Done", LpIcons.check, onClick = { inst.finish() },
        modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
}
