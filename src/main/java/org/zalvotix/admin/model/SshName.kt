package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

// A named SSH entry. `owner` is APP for the app's own key or YOURS for a
// person's key; `mine` and `unlock` read the owner and kind against those names.
@Serializable data class SshName(
  val name: String,
  val owner: String = APP,
  val kind: String = "",
  val old: Boolean = false
) {
  /**
   * Any owner other than APP, not only YOURS, reads as not mine.
   */
  val mine: Boolean get() = owner == APP
  /**
   * The empty default kind is never unlock.
   */
  val unlock: Boolean get() = kind == UNLOCK

  companion object {
    const val APP = "app"
    const val YOURS = "yours"
    const val UNLOCK = "unlock"
  }
}
