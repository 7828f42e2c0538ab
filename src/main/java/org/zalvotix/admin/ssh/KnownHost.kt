package org.zalvotix.admin.ssh

/**
 * A `known_hosts` entry: the host names it covers, the hashed name if
 * the entry has one, and the key.
 */
data class KnownHost(val names: List<String>, val hashed: String?, val key: String)
