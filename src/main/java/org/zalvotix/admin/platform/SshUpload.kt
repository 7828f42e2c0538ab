package org.zalvotix.admin.platform

/**
 * One file for [SshAccess.upload]: its [name] on the far side and its [text].
 */
class SshUpload(
  val name: String,
  val text: String,
)
