package org.zalvotix.admin.storagebox

// One storage box and the stats worth showing next to it.
data class StorageBox(
  val id: Long,
  val name: String,
  val username: String?,
  val host: String?,
  val status: String,
  val sshEnabled: Boolean,
  val reachableExternally: Boolean,
  val usedBytes: Long?,
  val totalBytes: Long?,
  val subaccountsLimit: Int?,
  val location: String?,
)
