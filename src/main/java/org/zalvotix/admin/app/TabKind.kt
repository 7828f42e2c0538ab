package org.zalvotix.admin.app

/** The kind of content a tab holds. */
enum class TabKind { APP, WEB, TERMINAL }
