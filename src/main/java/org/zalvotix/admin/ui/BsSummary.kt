/*
 * Carries a tone, title, subtitle, pulse tiles and trouble strings as fixed values.
 */
package org.zalvotix.admin.ui

class BsSummary(val tone: Tone, val title: String, val sub: String, val tiles: List<PulseTile>, val trouble: List<String>)
