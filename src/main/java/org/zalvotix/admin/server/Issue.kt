package org.zalvotix.admin.server

/**
 * Holds one finding as an identifier, a level string and its text, compared by value.
 */
data class Issue(val id: String, val level: String, val text: String)
