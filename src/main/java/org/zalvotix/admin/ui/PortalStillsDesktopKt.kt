/*
 * Decodes encoded image bytes into a Compose bitmap through Skia's image decoder.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

fun decodeStill(bytes: ByteArray): ImageBitmap? =
  Image.makeFromEncoded(bytes).toComposeImageBitmap()
