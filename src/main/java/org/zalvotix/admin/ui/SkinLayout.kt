package org.zalvotix.admin.ui

// Layout choices of a skin, kept apart from its colours and fonts:
//   nav           "side" / "top"
//   dashboard     "list" / "grid"
//   pageHeader    "plain" / "hero"
//   serverPage    "list" / "cards"
data class SkinLayout(
    val nav: String = "side",
    val dashboard: String = "list",
    val pageHeader: String = "plain",
    val serverPage: String = "list",
) {
    /**
     * The constructor defaults equal the first value of each list here; change both together or
     * they disagree.
     */
    companion object {
        // Allowed values per layout key, the first being the default.
        val VALUES: LinkedHashMap<String, List<String>> = linkedMapOf(
            "nav" to listOf("side", "top"),
            "dashboard" to listOf("list", "grid"),
            "pageHeader" to listOf("plain", "hero"),
            "serverPage" to listOf("list", "cards"),
        )
    }
}
