/*
 * Plain holder for a chip's text, tone (INFO by default) and optional tab.
 */
package org.zalvotix.admin.api

/**
 * Unlike the other Ext classes, no init check runs, so any text is accepted.
 */
class ExtChip(
    val text: String,
    val tone: ExtTone = ExtTone.INFO,
    val tab: String? = null,
)
