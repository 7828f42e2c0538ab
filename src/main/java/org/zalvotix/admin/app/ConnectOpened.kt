package org.zalvotix.admin.app

/** Result of opening a connection for enrollment. */
class ConnectOpened(
    val code: String,
    val expires: String,
    val addresses: List<String>,
    val fingerprint: String,
)
