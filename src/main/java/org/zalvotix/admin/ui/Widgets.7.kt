package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import org.zalvotix.admin.model.Server

/** Service / protocol / group chip styles; chip height 18dp. */
object Glyph {
    const val SVC_H = 18
    const val GRP_H = 18

    /**
     * An unknown protocol gets a fresh grey default object on each call, never null.
     */
    fun svc(p: String): JSONObject = P.SVC_BY_PROTO[p]
        ?: JSONObject().apply { put("gl", "srv"); put("fg", 0xFF999999L); put("sb", 0xFFF5F5F5L) }

    /**
     * Unknown groups fall back to the same grey default as unknown protocols.
     */
    fun grp(g: String): JSONObject = P.GRP_CHIP[g]
        ?: JSONObject().apply { put("gl", "srv"); put("fg", 0xFF999999L); put("sb", 0xFFF5F5F5L) }
}

/** Status dot: online on, offline/err off, warn/idle warn. */
@Composable
fun Dot(status: String, modifier: Modifier = Modifier) {
    // Any unrecognised status falls through to the online colour rather than failing.
    val c = when (status) {
        "online" -> LookColors.dotOn
        "offline", "err" -> LookColors.dotOff
        "warn", "idle" -> LookColors.dotWarn
        else -> LookColors.dotOn
    }
    Box(modifier.size(8.dp).clip(CircleShape).background(c))
}

// True inside an EntryBox, so IconRow wraps itself only once.
private val LocalInEntry: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Wrap every sidebar entry in this zebra-striped bordered rounded column.
 *  gap switches to the gap background. */
@Composable
fun EntryBox(first: Boolean = false, modifier: Modifier = Modifier, gap: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // Content sees LocalInEntry true, so an IconRow placed here skips its own wrapping box.
    CompositionLocalProvider(LocalInEntry provides true) {
        Column(modifier.then(Modifier).border(0.5.dp, LookColors.line, RoundedCornerShape(6.dp)).background(
            if (gap) LookColors.gabGray else if (first) LookColors.entryWhite else LookColors.stripGray,
        )) { content() }
    }
}

/** Leading icon row in entry box. Text ink, sub faint, both bodySmall. */
@Composable fun IconRow(icon: ImageVector, tint: Color, text: String, sub: String? = null, server: Server? = null) {
    // Outside an EntryBox the row wraps itself and recurses once; the inner call sees LocalInEntry
    // true, so it draws the row instead of wrapping again.
    if (!LocalInEntry.current) {
        EntryBox { IconRow(icon, tint, text, sub, server) }
        return
    }
    Row(verticalAlignment = Alignment.Top) {
        // A given server replaces the icon, so icon and tint are then ignored.
        if (server != null) ServerIcon(server, 28.dp)
        else Icon(icon, null, tint = tint, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(text, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
            if (sub != null) Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}
