package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface

/**
 * Parse a skin's embedded font bytes into a Compose [Font], or null if they can't be
 * decoded. [key] is the font's identity.
 */
fun skinFont(bytes: ByteArray, key: String, weight: FontWeight): Font? {
    return try {
        // Throws if the bytes aren't a font; the caller then keeps the default face.
        Font(identity = key, data = bytes, weight = weight)
    } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
        null
    }
}

/**
 * Gaussian-blur an image with Skia. Returns null on any failure so the caller can keep
 * the un-blurred image.
 */
fun skinBlur(img: ImageBitmap, radiusPx: Float): ImageBitmap? {
    return try {
        val src = Image.makeFromBitmap(img.asSkiaBitmap())
        // The output is the source's size, so blur spilling past the edges is cropped and the
        // result drops in where the original was drawn.
        val surface = Surface.makeRasterN32Premul(img.width, img.height)
        val paint = Paint().apply {
            // Same radius on both axes. CLAMP repeats edge pixels, so the border doesn't fade
            // toward transparent.
            imageFilter = ImageFilter.makeBlur(radiusPx, radiusPx, FilterTileMode.CLAMP)
        }
        surface.canvas.drawImage(src, 0f, 0f, paint)
        surface.makeImageSnapshot().toComposeImageBitmap()
    } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
        null
    }
}
