package org.zalvotix.admin.ui

/** What kind of command a quick-start entry runs. */
enum class QcKind { READ, SECRET, CHANGE, DANGER }
