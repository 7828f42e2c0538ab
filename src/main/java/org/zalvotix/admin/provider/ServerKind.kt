package org.zalvotix.admin.provider

/** Whether a server is a VPS or a dedicated machine. */
enum class ServerKind { VPS, DEDICATED }
