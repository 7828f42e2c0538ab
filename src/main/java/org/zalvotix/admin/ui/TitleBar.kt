/*
 * Builds a custom window title bar in Compose: titleBarPage turns the controller's current screen
 * into a short page label, and TitleBarContent lays out the mark, the product name, that label and
 * three caption buttons. The caller passes in the label, the maximized flag and the window
 * callbacks, so the bar itself keeps no window state. Each caption button tracks hover through its
 * own interaction source. It hands a tint to a Canvas glyph chosen by an integer kind.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand

/**
 * The window's own title bar: the product mark and name, the current page, and on the right the
 * three caption buttons.
 */
val TitleBarHeight = 46.dp

/** The name of the current page, shown after the product name. */
fun titleBarPage(c: Controller): String = when (val s = c.screen) {
    // The home screen shows the name of c.pageServer when there is one; when it is null it falls
    // back to "Dashboard", the same label Screen.Dashboard uses.
    Screen.Home -> c.pageServer?.name ?: "Dashboard"
    Screen.Dashboard -> "Dashboard"
    Screen.Dashboards -> "Your dashboards"
    // A specific settings page, below, prefers the title from extSettingsOf and uses pageTitle
    // only when that gives null. The when has no else branch, so a new Screen case will not
    // compile until it gets a label here.
    Screen.Settings -> "Settings"

    is Screen.SettingsPage -> extSettingsOf(c, s.page)?.title ?: pageTitle(s.page)

    Screen.Notices -> "Notifications"
    Screen.Alerts -> "Alerts"
    is Screen.Edit -> "Edit server"
    Screen.ImportSsh -> "Import servers"
    is Screen.Rename -> "Rename"
    is Screen.MoveServer -> "Move this server"
    is Screen.RestoreServer -> "Restore a lost server"
    is Screen.DiskSpace -> "Disk space"
    is Screen.TidyBackups -> "Tidy backups"
    is Screen.DiskGrow -> "Use the new disk space"
    is Screen.ChoosePassword -> "Choose your password"
    is Screen.RenewDisk -> "Renew disk password"
    is Screen.VaultCopy -> "Vault copy"
    is Screen.VaultMove -> "Move passwords"
    is Screen.VaultJoin -> "Join your two vaults"
    is Screen.RemoveServer -> "Remove server"
    is Screen.Account -> "Account"
    // Several screens share one label here and below, so the bar cannot tell them apart.
    Screen.ConnectOvh, Screen.ImportOvh -> "OVH"
    Screen.Wizard, Screen.Doors -> "Add a server"
    Screen.Providers, is Screen.ProviderConnect -> "Companies"
    is Screen.DomainView -> s.name
    is Screen.DomainPart -> s.name
    is Screen.DomainMove -> "Move DNS"
    Screen.DomainGuide, Screen.BuyDomain -> "Domains"
    Screen.Networks, is Screen.NetworkView, is Screen.ServerNetwork -> "Networks"
    is Screen.NeedsYou -> "Needs you"
    // Further down, tool pages take their label from toolTitle. Extension pages take theirs from
    // c.ext.page(id) and show "Page" when that lookup gives null.
    Screen.Invite -> "Invite someone"
    is Screen.Tool -> toolTitle(s.tool)

    is Screen.Ext -> c.ext.page(s.id)?.title ?: "Page"
}

/**
 * The row is TitleBarHeight minus 1dp and the divider below adds 1dp, so the whole bar is exactly
 * 46dp tall. It never reads the controller; the label normally comes from titleBarPage.
 */
@Composable
fun TitleBarContent(
    page: String,
    maximized: Boolean,
    onMinimize: () -> Unit,
    onMaximize: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette supplies only the bar's background; every other colour here comes from Lp.
    val p = Look.palette

    Column(modifier.fillMaxWidth().background(p.dim)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(TitleBarHeight - 1.dp)
                .padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mark, then the product name.
            Logo(26)
            Spacer(Modifier.width(10.dp))
            Text(
                Brand.name,
                color = Lp.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )

            // A dot separator padded with spaces, drawn fainter than the name and the page label.
            Text("  ·  ", color = Lp.faint, fontSize = 14.sp, maxLines = 1)

            // weight(1f) gives the label all the width left after the fixed-size items, which
            // pushes the buttons to the right edge; a long label is cut to one line with an
            // ellipsis.
            Text(
                page,
                modifier = Modifier.weight(1f),
                color = Lp.muted,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            WindowButton("Minimise", onMinimize, mark = { tint -> Glyph(0, tint) })
            Spacer(Modifier.width(4.dp))
            // Both the label and the glyph follow maximized: kind 2 while maximized, kind 1
            // otherwise. The same onMaximize runs in both states, so switching between them is the
            // caller's job.
            WindowButton(
                if (maximized) "Restore" else "Maximise",
                onMaximize,
                mark = { tint -> Glyph(if (maximized) 2 else 1, tint) },
            )
            Spacer(Modifier.width(4.dp))
            WindowButton("Close", onClose, danger = true, mark = { tint -> Glyph(3, tint) })
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(Lp.cardBorder))
    }
}

/**
 * A caption button: a soft fill behind the glyph while hovered. A danger button turns red on hover
 * and its glyph turns white.
 */
@Composable
private fun WindowButton(
    label: String,
    onClick: () -> Unit,
    danger: Boolean = false,
    mark: @Composable (Color) -> Unit,
) {
    // Remembered so the hover state survives recomposition; it is shared by hoverable and
    // collectIsHoveredAsState.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()

    // Danger is checked first, so a hovered danger button gets the solid red and never the soft
    // ink fill.
    val fill = when {
        danger && hovered -> Color(0xFFC8384B)

        hovered -> Lp.ink.copy(alpha = 0.14f)

        else -> Color.Transparent
    }

    // The modifier order matters: clip comes before background so the fill has rounded corners.
    // The semantics give the button a description, since its glyph carries no text.
    Box(
        Modifier
            .size(40.dp, 30.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(fill)
            .hoverable(interactionSource = source)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is drawn slightly translucent normally and turns white on the red fill.
        mark(
            if (danger && hovered) Color.White else Lp.ink.copy(alpha = 0.86f),
        )
    }
}

/** A caption glyph drawn in strokes: 0 a line, 1 one box, 2 two boxes, anything else a cross. */
@Composable
private fun Glyph(kind: Int, tint: Color) {
    Canvas(Modifier.size(12.dp)) {
        // This stroke is used only by the box outlines; the lines pass the same width and cap
        // directly.
        val stroke = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round)
        // s is the canvas side in pixels; the canvas is square, so width also stands for height.
        val s = size.width

        when (kind) {
            // the line
            0 -> drawLine(tint, Offset(1f, s / 2), Offset(s - 1f, s / 2), 1.4.dp.toPx(), StrokeCap.Round)

            // one box
            1 -> drawRoundRect(
                tint,
                topLeft = Offset(1f, 1f),
                size = Size(s - 2f, s - 2f),
                cornerRadius = CornerRadius(2.dp.toPx()),
                style = stroke,
            )

            // two, behind and in front
            2 -> {
                // The front box is 70% of the side and sits at the bottom left. With s = 24px, q =
                // 16.8, so it spans x 1 to 17.8 and y 6.2 to 23.
                val q = s * 0.7f
                drawRoundRect(
                    tint,
                    topLeft = Offset(1f, s - q - 1f),
                    size = Size(q, q),
                    cornerRadius = CornerRadius(1.5.dp.toPx()),
                    style = stroke,
                )
                // Only the top and right edges of the back box are drawn, from x = s - q + 1 (8.2
                // when s = 24) and down to y = q, so it appears to peek out behind the front box.
                drawLine(tint, Offset(s - q + 1f, 1f), Offset(s - 1f, 1f), 1.4.dp.toPx(), StrokeCap.Round)
                drawLine(tint, Offset(s - 1f, 1f), Offset(s - 1f, q), 1.4.dp.toPx(), StrokeCap.Round)
            }

            // the cross
            else -> {
                // Two diagonals corner to corner, each inset by one pixel from the canvas edges.
                drawLine(tint, Offset(1f, 1f), Offset(s - 1f, s - 1f), 1.4.dp.toPx(), StrokeCap.Round)

                drawLine(tint, Offset(s - 1f, 1f), Offset(1f, s - 1f), 1.4.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}
