package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

private val swatches = listOf(
    "#5fe0ff",
    "#7c9cff",
    "#b79bff",
    "#ff9bd6",
    "#ff7a9a",
    "#ffb36b",
    "#a3e635",
    "#5eead4"
)

/** Store a chosen palette preset. */
private fun pick(c: Controller, p: Palette) {
    // Clearing mobileAccentHex makes a picked preset take effect whole, so an earlier custom
    // accent is not kept on top of it.
    c.updateSettings(
        c.settings.copy(
            mobileBgPaletteId = p.id,
            mobileAccentHex = null
        )
    )
}

/** Switch mobile back to following the server's branding ("server" is the marker id). */
private fun followServer(c: Controller) {
    // The accent is cleared here too, so following the server never keeps a custom accent from
    // before.
    c.updateSettings(
        c.settings.copy(
            mobileBgPaletteId = "server",
            mobileAccentHex = null
        )
    )
}

/**
 * One palette preset rendered as a small mock of the app (gradient background, a
 * card with a title bar and an action button), so you see what that colour
 * scheme produces before picking.
 */
@Composable
fun PresetTile(
    p: Palette, selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Padding comes last in the chain, so the click target, focus ring and border all cover the
    // full tile including its 10dp inset.
    Column(
        modifier
            .secondaryFill(shape)
            .border(
                if (selected) 2.dp else 0.dp,
                if (selected) Lp.cyan else Color.Transparent,
                shape
            )
            .focusRing(shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                // Together with Role.RadioButton this lets accessibility services report which
                // preset in the group is the chosen one.
                this.selected = selected
            }
            .padding(10.dp)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    Brush.linearGradient(listOf(p.bg1, p.bg2, p.bg3))
                )
        ) {
            // A soft corner wash for depth.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(70.dp)
                    .background(Brush.radialGradient(listOf(p.blob1, Color.Transparent)))
            )
            // At 0.82 width the gradient stays visible at both sides; a 200dp-wide preview gives a
            // 164dp card.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.82f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(p.topicBrush)
                    .border(1.dp, p.accent.copy(alpha = .5f), RoundedCornerShape(9.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(iconBoxFill(Modifier.size(13.dp), p.accent, RoundedCornerShape(4.dp)))
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier
                            .height(5.dp)
                            .width(34.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(p.ink.copy(alpha = .85f))
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .height(11.dp)
                            .width(36.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(p.primaryBrush)
                    )
                    Box(Modifier.size(7.dp).clip(CircleShape).background(p.second))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the name all width not used by the check icon, so a long name is
            // cut to one line rather than pushing the icon out.
            Text(
                p.name,
                Modifier.weight(1f),
                color = Lp.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // The icon only appears on the selected tile, and its description lets that state be
            // read aloud.
            if (selected) Icon(
                LpIcons.checkCircle,
                "Chosen",
                Modifier.size(16.dp),
                tint = Lp.cyan
            )
        }
    }
}
