package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffers

// The backup-ready page lists the servers waiting for a backup place
// and lets the user choose which to back up.
@Composable
fun BackupReadyPage(c: Controller) {
    val ins = c.installer
    val bs = kindServer(c)
    // Offers are empty whenever there is no backup server, so the check below falls through to the
    // note.
    val offers = if (bs != null) LinkOffers.forTarget(c, bs, AddKind.BACKUPS) else emptyList()
    // Everything starts ticked.
    val ticked = remember(offers.size) { mutableStateOf(offers.map { it.source.id }.toSet()) }
    PageState(
        LpIcons.checkCircle, "${bs?.name ?: "The LibreBackup"} is ready", "It is on and set up.",
        Lp.green
    )
    if (bs != null && offers.isNotEmpty()) {
        PageBlock {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KindMark(AddKind.BACKUPS, 40.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Back up your servers on ${bs.name}?",
                    style = MaterialTheme.typography.titleSmall,
                    color = Lp.strong, modifier = Modifier.weight(1f)
                )
            }
            offers.forEach { o ->
                CheckRow(o.source.id in ticked.value, o.source.name) {
                    // Ids are kept in a set, so ticking twice adds nothing.
                    ticked.value =
                        if (it) ticked.value + o.source.id else ticked.value - o.source.id
                }
            }
            VSpace(6)
            val n = ticked.value.size
            // Disabled when nothing is ticked, so open is never called with an empty list. The
            // label reads "this 1" for one server and, for example, "these 3" for three.
            PillButton(
                "Back up ${if (n == 1) "this 1" else "these $n"}", LpIcons.check,
                {
                    // Keeps the order of offers, so the servers reach open in the order they were
                    // listed.
                    val picked = offers.filter { it.source.id in ticked.value }.map { it.source }
                    c.backupLinks.open(bs, picked)
                    ins.go("bslink")
                }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED, enabled = n > 0
            )
            PillButton(
                "Not now", LpIcons.arrowRight,
                {
                    offers.forEach { putOff(c, it) }  // every server waiting, not only the ticked one
                    ins.finish()
                },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED
            )
        }
    } else {
        NoteLine(
            "No ZalvoTix server of yours is waiting for a backup place. When one is, you are asked here and in Things to check.",
            Lp.muted, LpIcons.infoCircle
        )
    }
    // Filled only when there are no offers, making it the main action then; beside the backup
    // buttons it is outlined.
    PillButton("Done", LpIcons.check, { ins.finish() }, modifier = Modifier.fillMaxWidth(),
        style = if (offers.isNotEmpty()) PillStyle.OUTLINED else PillStyle.FILLED)
}
