package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * A key fingerprint as a monospace block sized to fit the available width.
 * An optional "ALGO:" prefix and a trailing "(kind)" are split from the hash
 * and shown together as a small label above it.
 */
@Composable
fun FingerprintText(fp: String, color: Color = Lp.ink) {
    // Optional algorithm prefix, then the hash, then an optional kind.
    val ci = fp.indexOf(':')
    // A blank prefix, or one over 8 characters, is not taken as an algorithm, so the whole string
    // stays as the body.
    val algo = fp.substring(0, if (ci < 0) 0 else ci).takeIf { it.isNotBlank() && it.length <= 8 }
    val body = if (algo != null) fp.substring(ci + 1) else fp
    val sp = body.indexOf(' ')
    val hash = if (sp < 0) body else body.substring(0, sp)
    val paren = body.substring(if (sp < 0) body.length else sp + 1).trim()
    val kind = paren.trim('(', ')').takeIf { it.isNotBlank() }

    val meta = listOfNotNull(algo, kind).joinToString(" \u00b7 ")
    if (meta.isNotBlank()) {
        Text(meta, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
    // One char minimum avoids dividing by zero. For example, 320dp over 40 chars gives 13.1,
    // clamped to 11, and over 64 chars gives 8.2, raised to 8.5.
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // ~0.6em per monospace char: size the font so the hash fits the width.
        val size = (maxWidth.value / (hash.length.coerceAtLeast(1) * 0.61f)).coerceIn(8.5f, 11f)
        // At the 8.5 floor a long hash can still overflow, so it may wrap once.
        Text(
            hash,
            style = MaterialTheme.typography.bodySmall.copy(
                color = color,
                fontFamily = FontFamily.Monospace,
                fontSize = size.sp,
            ),
            maxLines = 2,
        )
    }
}
