package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * A server's banner: the skin's backdrop art with the accent title and the status chips drawn over it.
 * Without skin art the band falls back to the accent colours.
 */
@Composable
fun ServerBanner(
    c: Controller,
    s: Server,
    subtitle: String,
    onSubClick: () -> Unit,
    // The status chips, as a slot.
    chips: @Composable RowScope.() -> Unit,
) {
    val sk = BrandSkin.current
    val band = sk?.backdrop?.let { SkinAssets.image(it) }
    // A gradient takes at least two colours, so a shorter skin accent falls back to the defaults.
    val accent = sk?.titleAccent?.takeIf { it.size >= 2 }
        ?: listOf(Lp.cyan, Look.palette.second)
    // Inset the backdrop by the wider of the skin's left and top container margins.
    val marginLeft = sk?.container?.width?.let { w -> kotlin.math.max(w.left, w.top) } ?: 0f
    // For example, margins of 20 and 30 give 18dp. Any result under 6dp, including the no-skin
    // case, becomes 6dp.
    val bandInset = (marginLeft * 0.6f).coerceAtLeast(6f).dp

    val radius = Skin.card
    Column(
        Modifier.fillMaxWidth().glass(radius),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Backdrop band: the client's art stretched edge to edge, faded into the card colour.
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .padding(start = bandInset, top = bandInset, end = bandInset)
                .clip(RoundedCornerShape(12.dp))
                .drawBehind { serverBannerBandDraw(band, accent, this) },
        )
        // Title over the band: the big accent-gradient name with the status chips alongside. It lifts up
        // over the bottom of the band (the negative offset) so it reads as part of the art, not below it.
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, bottom = 16.dp)
                .offset(y = (-22).dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            ServerIconDot(c, s, 56.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f).padding(bottom = 2.dp)) {
                // This uses the same two-colour rule as the band; otherwise the name is drawn
                // plain.
                val title = sk?.titleAccent?.takeIf { it.size >= 2 }?.let { accentTitle(s.name, it, 1) }
                    ?: androidx.compose.ui.text.AnnotatedString(s.name)
                Text(title, fontFamily = skinTitleFont(), maxLines = 1, style = MaterialTheme.typography.headlineMedium)
                // A blank subtitle drops the line entirely, so onSubClick cannot fire.
                if (subtitle.isNotBlank()) OneLine(
                    subtitle,
                    MaterialTheme.typography.bodyMedium,
                    Lp.muted,
                    Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClickLabel = "Show the details", role = Role.Button, onClick = onSubClick),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The chips centre among themselves while the outer row aligns everything to the
            // bottom.
            Row(verticalAlignment = Alignment.CenterVertically, content = chips)
        }
    }
}

/**
 * Draw the band's backdrop art under a top-left alpha fade, then a bottom fade so it settles into the
 * card.
 */
private fun serverBannerBandDraw(band: ImageBitmap?, accent: List<Color>, draw: DrawScope) = with(draw) {
    if (band != null) {
        val w = band.width.toFloat(); val h = band.height.toFloat()
        // Scale to cover: the larger ratio fills both sides and crops the other. For example, a
        // 300×96 band with 600×400 art gives max(0.5, 0.24) = 0.5, so the art is drawn at 300×200.
        val cover = maxOf(size.width / w, size.height / h)            // fill, preserving the art
        // These sizes truncate to whole pixels.
        val dw = (w * cover).toInt(); val dh = (h * cover).toInt()
        // Any overflow is split 35% above and 65% below, so the crop keeps more of the art's upper
        // part. In the example, y = (96 − 200) × 0.35 ≈ −36.
        val off = IntOffset(((size.width - dw) * 0.5f).toInt(), ((size.height - dh) * 0.35f).toInt())
        // Opacity is inverted into alpha, so a higher background opacity draws the art fainter.
        // For example, 0.6 gives an alpha of 0.4.
        val alpha = Skin.current?.container?.backgroundOpacity?.let { 1f - it } ?: 0.4f
        draw.drawImage(
            band, IntOffset.Zero, IntSize(band.width, band.height),
            dstOffset = off, dstSize = IntSize(dw, dh), alpha = alpha,
        )
    } else {
        // No backdrop art: the same subtle accent gradient, so a missing asset still leaves a banner.
        drawRect(Brush.linearGradient(accent, start = Offset.Zero, end = Offset(size.width, size.height)), alpha = 0.22f)
    }
    // Fade the faint background off to the left, leaving the client art in focus on the right where the
    // title sits.
    drawRect(Brush.linearGradient(listOf(Look.card.copy(alpha = 0.88f), Color.Transparent), start = Offset.Zero, end = Offset(size.width * 0.38f, 0f)))
    // Fade the band out at the bottom so it settles into the card.
    drawRect(Brush.verticalGradient(0f to Color.Transparent, 1f to Look.card, startY = size.height * 0.2f, endY = size.height))
}
