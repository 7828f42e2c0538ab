package org.zalvotix.admin.app

/** Which topology a device has chosen. */
enum class ConnectKind { NOT_NEEDED, LP_RELAY, OWN_RELAY }
