/*
 * Provides small Compose helpers for the devices screen, drawing a QR code onto a fixed-size white
 * canvas and picking an icon from a platform string.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.qr.Qr

/**
 * Android package name of the WireGuard app.
 */
const val WIREGUARD = "com.wireguard.android"

/** Draws the QR code on a white square of the given size. */
@Composable
fun QrView(code: org.zalvotix.admin.qr.Qr.Code, size: Dp = 260.dp) {
    // The background modifier paints white behind the whole canvas before the draw block runs, so
    // any area the drawing leaves untouched still shows white.
    Canvas(Modifier.size(size).background(Color.White)) { drawQrCode(code, this) }
}

/** Phone icon for mobile platforms, terminal icon for everything else. */
private fun platformIcon(p: String): ImageVector = when (p) {
    "android", "ios" -> LpIcons.phone
    else -> LpIcons.terminal
}
