package org.zalvotix.admin.provider

/**
 * A web page to open at [url], with the steps in [overlay] to show over it.
 */
class GuidedWeb(val url: String, val overlay: List<String>)
