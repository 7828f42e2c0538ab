package org.zalvotix.admin.provider

/**
 * A free credit offer: its [text], when it was last [checked], and the [url] to go to.
 */
class FreeCredit(val text: String, val checked: String, val url: String)
