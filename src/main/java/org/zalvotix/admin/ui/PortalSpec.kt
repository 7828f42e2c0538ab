package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/** What the portal needs to know: its two accents, the colour mode, the speed,
 * and the two background tones. */
class PortalSpec(val acc: Color, val acc2: Color, val mode: Float, val speed: Float, val bg0: Color, val bg1: Color)
