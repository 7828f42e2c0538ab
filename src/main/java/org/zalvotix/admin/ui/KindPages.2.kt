package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand

// Lets the user choose where a new item of the chosen kind should go: a hero header,
// a row to have one made and a row to use an existing server, then a closing card.
@Composable
fun KindWherePage(c: Controller) {
    val ins = c.installer
    // With no kind chosen yet, the page reads as if everything was picked.
    val k = ins.kind ?: AddKind.EVERYTHING
    // Only adds a note to the subtitle below; the row stays tappable and calls makeOne either way.
    val canBuy = c.p.device.canRunSsh && c.ssh.canDrive
    PageHero(kindIcon(k), "Where should it go?", k.title, kindTone(k))
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        PageRow(
            LpIcons.plus, "Make one for me",
            "Pick a hosting company. ${Brand.name} orders it and sets it all up." +
                if (canBuy) "" else " Ordering needs a computer.",
            TileTone.GREEN,
            listOf("Ready in minutes" to Lp.green, "Costs a few euros a month" to Lp.amber),
        ) { ins.makeOne(k) }
        PageRow(
            LpIcons.server, "Use a server I have",
            when (k) {
                AddKind.EVERYTHING -> "One you rent, or a computer at home."
                AddKind.MAIL -> "One you rent with a public address. A computer at home can't be a relay."
                AddKind.BACKUPS -> "One you rent, or a computer at home with a big disk."
            },
            extraChips = when (k) {
                AddKind.MAIL -> listOf("Needs a public address" to Lp.amber)
                AddKind.BACKUPS -> listOf("Needs plenty of space" to Lp.amber)
                else -> emptyList()
            },
        ) { ins.useOne(k) }
    }
    PageCard(LpIcons.shield, "Done for you") {
        Text(
            "${Brand.name} pays the rental and keeps it backed up — nothing to administer, " +
                "and no operator cut of anything you earn. Want to go without? You can still " +
                "use \"Use a server I have\" by hand.",
            style = MaterialTheme.typography.bodySmall, color = LookColors.textSecondary,
        )
    }
}
