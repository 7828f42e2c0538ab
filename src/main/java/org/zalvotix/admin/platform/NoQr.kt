package org.zalvotix.admin.platform

/** No scanner on this device: the callback always gets null. */
object NoQr : QrScanner {
    override val available = false
    /**
     * The callback runs at once, inside scan, before it returns.
     */
    override fun scan(then: (String?) -> Unit) { then(null) }
}
