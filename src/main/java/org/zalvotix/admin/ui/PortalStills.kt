package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** Pre-rendered portal frames keyed by id, decoded lazily from base64 and cached here.
 * Null when an id is unknown or its frame fails to decode. */
object PortalStills {
  /**
   * Failed and unknown ids are cached as null too, so they are never decoded again.
   */
  private val cache = HashMap<String, ImageBitmap?>()

  @OptIn(ExperimentalEncodingApi::class)
  fun of(id: String): ImageBitmap? = cache.getOrPut(id) {
    PortalStillData.base64[id]?.let { b64 ->
      runCatching { decodeStill(Base64.decode(b64)) }.getOrNull()
    }
  }
}
