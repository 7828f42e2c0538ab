package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A vertical gap of [dp] density-independent pixels. */
@Composable
fun VSpace(dp: Int) {
    Spacer(Modifier.height(dp.dp))
}

/** One line of text, cut off with an ellipsis when it does not fit. */
@Composable
fun OneLine(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    Text(text, modifier, color = color, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * A short status note: an icon and a wrapping line, both in [color]. An [advice] line, when
 * given, follows below in the muted colour and says what to do about it.
 */
@Composable
fun NoteLine(
    text: String,
    color: Color = Lp.muted,
    icon: ImageVector? = LpIcons.infoCircle,
    advice: String? = null,
) {
    Row(verticalAlignment = Alignment.Top) {
        if (icon != null) {
            Icon(icon, null, Modifier.padding(top = 1.dp).size(18.dp), tint = color)
            Spacer(Modifier.size(8.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
            if (!advice.isNullOrBlank()) Text(advice, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Small explanatory text under a field or a row. */
@Composable
fun Caption(text: String) {
    Text(text, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * The house text: called as a composable it draws a line of text ([mono] for addresses and
 * keys); its members are the shared text styles.
 */
object LpText {
    val cardTitle: TextStyle get() = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val SwitchLabel: TextStyle get() = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    val Mono: TextStyle get() = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp)
    val MonoSm: TextStyle get() = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp)

    @Composable
    operator fun invoke(
        text: String,
        mono: Boolean = false,
        size: TextUnit = 14.sp,
        color: Color = Lp.muted,
        align: TextAlign? = null,
    ) {
        Text(
            text,
            color = color,
            fontSize = size,
            fontFamily = if (mono) FontFamily.Monospace else null,
            textAlign = align,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
