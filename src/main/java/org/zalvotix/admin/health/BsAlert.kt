package org.zalvotix.admin.health

/**
 * One recent security signal. [source] tells where it came from; [kind] is the
 * kind of signal.
 */
class BsAlert(
    val source: String,
    val kind: String,
    val atMs: Long?,
    val text: String,
) {
    /**
     * A missing atMs keys as 0, so untimed alerts with the same source and kind share a key.
     */
    val key: String get() = "$source:$kind:${atMs ?: 0L}"
}
