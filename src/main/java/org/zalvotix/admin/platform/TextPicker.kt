package org.zalvotix.admin.platform

/** Lets the user pick a text file with the platform's own picker. */
interface TextPicker {
  /** A picker exists on this platform. */
  val available: Boolean

  /** Ask the user for a file, then hand its `name` and `text` to [then]; both are null when
   *  nothing was picked. */
  fun pick(then: (name: String?, text: String?) -> Unit)
}
