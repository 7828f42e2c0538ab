package org.zalvotix.admin.app

/** What a managed network row is about. */
enum class NetKind { SERVER }
