package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

// What a setup has decided so far, kept so it can be restored.
@Serializable data class SetupDraft(
  val path: String?,
  val stack: List<String>,
  val provider: String,
  val domain: String,
  val dns: String?,
  val move: Boolean,
  val at: Long
)
