/*
 * One probe's outcome: open flag, banner text and ms value.
 */
package org.zalvotix.admin.app

class ProbeResult(val open: Boolean, val banner: String, val ms: Long)
