package org.zalvotix.admin.app

import kotlin.math.max

import kotlinx.coroutines.delay

/** The notice-clearing timeout: lets the message be read before it disappears. */
internal class NoticeTimeout(private val text: String, private val inst: Controller) {
  suspend fun run() {
    val len = text.length
    // 60 ms per character, at least 8 s. A 200-character notice stays 12 s.
    delay(max(8_000L, 60L * len))
    inst.notice = null
  }
}
