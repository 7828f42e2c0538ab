package org.zalvotix.admin.provider

/**
 * One step in connecting a key, described as data so the shell renders it
 * however its UI works.
 */
class ConnectStep(
    val title: String,
    val detail: String = "",
    val url: String? = null,
    val urlLabel: String = "Open the page",
    val settings: List<Pair<String, String>> = emptyList(),
    val kind: String? = null,
    val chip: String = "Open",
)
