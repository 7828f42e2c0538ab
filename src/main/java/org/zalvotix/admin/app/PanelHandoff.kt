package org.zalvotix.admin.app

/**
 * What is handed over to open the control panel: a token, the host, and the
 * ways to reach it.
 */
class PanelHandoff(
    val token: String?,
    val host: String?,
    val ways: List<Way>,
) {
    class Way(
        val url: String,
        val kind: String,
    )
}
