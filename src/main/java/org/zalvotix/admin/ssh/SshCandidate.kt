package org.zalvotix.admin.ssh

/**
 * One server under review: its [alias], the parsed target [host], and the
 * [unlock] route if one exists.
 */
public data class SshCandidate(
  val alias: String,
  val host: SshHost,
  val unlock: SshHost?,
)
