package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Rect

/** Where the Ring backdrop's gate should sit, in root coordinates. @Volatile: written and read across threads. */
object BackdropPlace { @Volatile var rect: Rect = Rect.Zero }
