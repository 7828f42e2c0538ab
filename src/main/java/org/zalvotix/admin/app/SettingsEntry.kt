/*
 * One Settings row, built by SettingsMap.entries, holding the page key it opens, its group, its
 * title and its status line.
 */
package org.zalvotix.admin.app

/**
 * ok is false when the row needs attention, true when all is fine, and null when the row gives no
 * verdict.
 */
class SettingsEntry(val page: String, val group: String, val title: String, val line: String, val ok: Boolean?)
