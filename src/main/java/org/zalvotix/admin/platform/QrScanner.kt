package org.zalvotix.admin.platform

/** QR-scan capability. */
interface QrScanner {
  /** Whether this platform can scan. */
  val available: Boolean

  /** Launch the scanner and hand the scanned payload to [then]. */
  fun scan(then: (String?) -> Unit)
}
