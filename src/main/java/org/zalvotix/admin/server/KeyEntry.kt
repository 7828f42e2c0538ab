package org.zalvotix.admin.server

/**
 * Describes one key by fingerprint, type, comment and options, each kept as a plain string.
 */
data class KeyEntry(val fp: String, val type: String, val comment: String, val options: String)
