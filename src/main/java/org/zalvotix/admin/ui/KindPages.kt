package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.PathId
import androidx.compose.foundation.layout.Column

/** The pages that belong to the kind funnel. */
val KIND_PAGES = setOf("kindwhere", "kindhave", "mailinstall", "mailready", "mailpair", "bssetup", "bsready", "bslink")

/** Icon per kind, taken from the shared LpIcons set. */
fun kindIcon(k: AddKind): ImageVector = when (k) {
    AddKind.EVERYTHING -> LpIcons.server
    AddKind.MAIL -> LpIcons.mail
    AddKind.BACKUPS -> LpIcons.drive
}

/**
 * These when blocks have no else branch, so a new AddKind fails to compile until it gets a tone
 * here and an icon in kindIcon.
 */
private fun kindTone(k: AddKind): Color = when (k) {
    AddKind.EVERYTHING -> Lp.cyan
    AddKind.MAIL -> Lp.red
    AddKind.BACKUPS -> Lp.green
}

@Composable
fun KindMark(k: AddKind, size: Dp = 48.dp) {
    // A kind with a null product passes an empty list.
    ProductMark(listOfNotNull(k.product), kindIcon(k), kindTone(k), size)
}

@Composable
fun KindCard(k: AddKind, onClick: () -> Unit) {
    // The "uses" pill appears only when uses is non-null.
    PageRow(
        icon = null,
        title = k.title,
        sub = k.line,
        pills = listOfNotNull(k.uses?.let { it to Lp.muted }),
        artwork = { KindMark(k, 52.dp) },
        onClick = onClick,
    )
}

@Composable
fun KindStart(c: Controller) {
    val ins = c.installer
    PageHero(LpIcons.server, "What's this server for?", null)
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // Each kind's click lambda is remembered per installer and kind, so recomposition keeps
        // the same lambda. The kind is set before moving to "kindwhere", so that page already sees
        // the chosen kind.
        AddKind.values().forEach { k ->
            KindCard(k, remember(ins, k) { { ins.setKind(k); ins.go("kindwhere") } })
        }
        PageRow(
            icon = LpIcons.link,
            title = "Join a server",
            sub = "You have a code or a link from it.",
            tone = TileTone.PURPLE,
            onClick = remember(ins) { { ins.choose(PathId.JOIN) } },
        )
        PageRow(
            icon = LpIcons.refresh,
            title = "Restore a lost server",
            sub = "Bring a server back from its backups.",
            tone = TileTone.GREEN,
            onClick = remember(ins, c) { { ins.leave(); c.serverRestore.openPicker() } },
        )
    }
}
